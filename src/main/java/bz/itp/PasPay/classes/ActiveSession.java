/*
 * Holds one active session: a numeric id plus the device name, last time, platform and version
 * strings. All of them are set in the constructor and only read back through getters.
 */
package bz.itp.PasPay.classes;

public class ActiveSession {
    private int id;
    private String deviceName, lastTime, platform, version;

    public ActiveSession(int id, String deviceName, String lastTime, String platform, String version) {
        this.id = id;
        this.deviceName = deviceName;
        this.lastTime = lastTime;
        this.platform = platform;
        this.version = version;
    }

    public int getId() {
        return id;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getLastTime() {
        return lastTime;
    }

    public String getPlatform() {
        return platform;
    }

    public String getVersion() {
        return version;
    }
}
