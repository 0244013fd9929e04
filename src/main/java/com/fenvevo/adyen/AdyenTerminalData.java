/*
 * Immutable holder for one terminal's id, display name, terminal and OS versions and type, with
 * value equality over all five fields. The equals and hashCode methods dereference id and
 * friendlyName directly, so both must be non-null. The other three fields may be null, and a null
 * there equals only another null. DevicePreparationTask relies on this equality to tell whether a
 * terminal already matches the library's default.
 */
package com.fenvevo.adyen;

class AdyenTerminalData {

    private final String id;
    private final String friendlyName;
    private final String terminalVersion;
    private final String osVersion;
    private final String type;


    AdyenTerminalData(final String id,
                      final String friendlyName,
                      final String terminalVersion,
                      final String osVersion,
                      final String type) {
        this.id = id;
        this.friendlyName = friendlyName;
        this.terminalVersion = terminalVersion;
        this.osVersion = osVersion;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public String getTerminalVersion() {
        return terminalVersion;
    }

    public String getTerminalOsVersion() {
        return osVersion;
    }

    public String getType() {
        return type;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final AdyenTerminalData that = (AdyenTerminalData) o;

        // Two instances are equal only when every field matches, so a terminal whose version or
        // type changed no longer equals its earlier record.
        return friendlyName.equals(that.friendlyName)
                && id.equals(that.id)
                && (osVersion != null ? osVersion.equals(that.osVersion) : that.osVersion == null)
                && (terminalVersion != null ? terminalVersion.equals(that.terminalVersion) : that.terminalVersion == null)
                && (type != null ? type.equals(that.type) : that.type == null);
    }

    @Override
    public int hashCode() {
        // Fields are folded in with the multiplier 31 and the same null rule as equals, so equal
        // objects get equal hashes. A null optional field adds 0 at its step.
        int result = id.hashCode();
        result = 31 * result + friendlyName.hashCode();
        result = 31 * result + (terminalVersion != null ? terminalVersion.hashCode() : 0);
        result = 31 * result + (osVersion != null ? osVersion.hashCode() : 0);
        result = 31 * result + (type != null ? type.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "AdyenTerminalData{"
                + "id='" + id + '\''
                + ", friendlyName='" + friendlyName + '\''
                + ", terminalVersion='" + terminalVersion + '\''
                + ", osVersion='" + osVersion + '\''
                + ", type='" + type + '\''
                + '}';
    }
}
