/* Stand-in for the kd.bos platform API, written from the plug-ins' calls; the platform itself cannot be had here. */
package kd.bos.entity.botp.runtime;

/** A push: the default organisation of the targets. */
public class PushArgs extends ConvertArgs {
    private Long defOrgId;

    public Long getDefOrgId() {
        return defOrgId;
    }

    public void setDefOrgId(Long defOrgId) {
        this.defOrgId = defOrgId;
    }
}
