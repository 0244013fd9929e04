/*
 * Parses a payment device application version string into a psp prefix, an optional integrator
 * part and three numeric levels, then formats or compares such versions. The parsing constructor
 * fills the fields from a regular expression, and getVersionString writes them back in the same
 * shape. isNewerThan and equals compare the fields, treating psp and integrator case-insensitively
 * through sameText. brandModel and label are set only through setters and take no part in
 * comparison.
 */
package com.adyen.library;

import com.adyen.util.Text;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApplicationVersionPaymentDevice {

    /**
     * Used with find, so the version may sit anywhere inside a longer string. For example,
     * abc-xyz-v1_12p3 gives group 1 abc, group 2 xyz, group 4 12 and group 6 3, while for
     * abc-v1_12 groups 2 and 6 come out empty. The first level must be the literal 1.
     */
    private static final Pattern VERSION_PATTERN = Pattern.compile("([a-zA-Z]*)-{1}([a-zA-Z]*){0,1}(-){0,1}[vV]1_([0-9]+)([pP]){0,1}([0-9]*)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private String brandModel = "";
    private String label = "";
    private String psp;
    private String integrator;

    private int versionLevel1;
    private int versionLevel2;
    private int versionLevel3;

    public ApplicationVersionPaymentDevice() {
    }

    public ApplicationVersionPaymentDevice(String applicationVersionPayDevice) {
        if (applicationVersionPayDevice != null) {
            Matcher matcher = VERSION_PATTERN.matcher(applicationVersionPayDevice);
            if (matcher.find()) {
                this.psp = matcher.group(1);
                this.integrator = matcher.group(2);
                this.versionLevel1 = 1;
                try {
                    // A digit run too long for an int makes parseInt throw; the exception is
                    // swallowed and the level stays 0.
                    this.versionLevel2 = Integer.parseInt(matcher.group(4));
                } catch(Exception e) {}
                try {
                    // Group 6 is empty when no digits follow, as in abc-v1_12; parseInt then
                    // throws and the level stays 0.
                    this.versionLevel3 = Integer.parseInt(matcher.group(6));
                } catch(Exception e) {}
            }

        }
    }

    /**
     * Always emits a p part, even when the third level is 0, so psp abc with levels 1, 12 and 0
     * becomes abc-v1_12p0. A null psp prints as the text null.
     */
    public String getVersionString() {
        if (!Text.isEmpty(this.integrator)) {
            return String.format("%s-%s-v%s_%sp%s", this.psp, this.integrator, this.versionLevel1, this.versionLevel2, this.versionLevel3);
        } else {
            return String.format("%s-v%s_%sp%s", this.psp, this.versionLevel1, this.versionLevel2, this.versionLevel3);
        }
    }

    public String getBrandModel() {
        return brandModel;
    }

    public String getLabel() {
        return label;
    }

    public String getPsp() {
        return psp;
    }

    public String getIntegrator() {
        return integrator;
    }

    public int getVersionLevel1() {
        return versionLevel1;
    }

    public int getVersionLevel2() {
        return versionLevel2;
    }

    public int getVersionLevel3() {
        return versionLevel3;
    }

    public void setBrandModel(String brandModel) {
        this.brandModel = brandModel;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setPsp(String psp) {
        this.psp = psp;
    }

    public void setIntegrator(String integrator) {
        this.integrator = integrator;
    }

    public void setVersionLevel1(int versionLevel1) {
        this.versionLevel1 = versionLevel1;
    }

    public void setVersionLevel2(int versionLevel2) {
        this.versionLevel2 = versionLevel2;
    }

    public void setVersionLevel3(int versionLevel3) {
        this.versionLevel3 = versionLevel3;
    }

    /**
     * @param version
     * @return if this version is newer than the passed version.
     */
    public boolean isNewerThan(ApplicationVersionPaymentDevice version) {
        // Versions compare only when psp and integrator match; otherwise the result is false
        // whatever the numbers. The levels are compared in order, so 1_12p3 is newer than 1_12p2,
        // and 1_11p9 is not newer than 1_12p0.
        return sameText(psp, version.getPsp()) && sameText(integrator, version.getIntegrator()) &&
                (
                        (this.versionLevel1 > version.getVersionLevel1())
                                ||
                                (this.versionLevel1 == version.getVersionLevel1() && this.versionLevel2 > version.getVersionLevel2())
                                ||
                                (this.versionLevel1 == version.getVersionLevel1() && this.versionLevel2 == version.getVersionLevel2() && this.versionLevel3 > version.getVersionLevel3())
                );
    }

    public boolean isComplete() {
        // The third level may be 0 and the version still counts as complete. A string the pattern
        // did not match leaves psp null, so such a version is not complete.
        return psp != null && brandModel != null && versionLevel1 != 0 && versionLevel2 != 0;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;

        if (obj instanceof ApplicationVersionPaymentDevice) {
            ApplicationVersionPaymentDevice v = (ApplicationVersionPaymentDevice) obj;
            // brandModel and label are ignored here, so devices that differ only in those are
            // equal.
            return sameText(this.psp, v.getPsp()) && sameText(this.integrator, v.getIntegrator()) && this.versionLevel1 == v.getVersionLevel1() && this.versionLevel2 == v.getVersionLevel2() && this.versionLevel3 == v.getVersionLevel3();
        }
        return result;
    }

    private static boolean sameText(String a, String b) {
        // Two nulls are equal and a null never equals a non-null; otherwise case is ignored.
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public String toString() {
        StringBuffer sb = new
                StringBuffer();
        sb.append("ApplicationVersionPaymentDevice[");
        sb.append("brandModel:");
        sb.append(brandModel);
        sb.append(",psp:");
        sb.append(this.psp);
        sb.append(",integrator:");
        sb.append(this.integrator);
        sb.append(",versionLevel1:");
        sb.append(this.versionLevel1);
        sb.append(",versionLevel2:");
        sb.append(this.versionLevel2);
        sb.append(",versionLevel3:");
        sb.append(versionLevel3);
        sb.append("]");
        return sb.toString();
    }
}
