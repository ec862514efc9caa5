/* Stand-in for the kd.bos platform API, written from the plug-ins' calls; the platform itself cannot be had here. */
package kd.bos.list;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

/** A list column; its settings are kept as they were given. */
public class ListColumn implements IListColumn {
    private final Map<String, Object> settings = new HashMap<>();

    /** A setting by name, e.g. "fieldName", "visible" (stand-in only). */
    public Object get(String name) {
        return settings.get(name);
    }

    @Override
    public String getFieldName() {
        return (String) settings.get("fieldName");
    }

    public void setFieldName(String fieldName) {
        settings.put("fieldName", fieldName);
    }

    public void setCaption(LocaleString caption) {
        settings.put("caption", caption);
    }

    public void setClassName(String className) {
        settings.put("className", className);
    }

    public void setKey(String key) {
        settings.put("key", key);
    }

    public void setTextAlign(String textAlign) {
        settings.put("textAlign", textAlign);
    }

    public void setParentViewKey(String parentViewKey) {
        settings.put("parentViewKey", parentViewKey);
    }

    public void setListFieldKey(String listFieldKey) {
        settings.put("listFieldKey", listFieldKey);
    }

    public void setSeq(int seq) {
        settings.put("seq", seq);
    }

    public void setVisible(int visible) {
        settings.put("visible", visible);
    }

    public void setSeqColumnType(String seqColumnType) {
        settings.put("seqColumnType", seqColumnType);
    }

    public void setWidth(LocaleString width) {
        settings.put("width", width);
    }

    @Override
    public void setHyperlink(boolean hyperlink) {
        settings.put("hyperlink", hyperlink);
    }

    @Override
    public void setForeColor(String foreColor) {
        settings.put("foreColor", foreColor);
    }

    @Override
    public void setFontSize(int fontSize) {
        settings.put("fontSize", fontSize);
    }

    @Override
    public void setColumnOrderAndFilter(boolean columnOrderAndFilter) {
        settings.put("columnOrderAndFilter", columnOrderAndFilter);
    }
}
