/* Stand-in for the kd.bos platform API, written from the plug-ins' calls; the platform itself cannot be had here. */
package kd.bos.list;

public interface IListColumn {
    String getFieldName();

    void setHyperlink(boolean hyperlink);

    void setForeColor(String foreColor);

    void setFontSize(int fontSize);

    void setColumnOrderAndFilter(boolean columnOrderAndFilter);
}
