/*
 * Holds application-wide configuration as mutable fields: file and directory names with built-in
 * defaults, identity strings such as version and user, numeric tuning values, and the product
 * variant. One shared object is registered through setInstance and read back through getInstance.
 * Nothing in this class registers it, so getInstance returns null until some caller does. Concrete
 * subclasses fill in values by implementing initialize, which the constructor calls. The product
 * variant drives isMultiPoint, isDemo and getProductKind, which classify it against fixed sets of
 * enum constants.
 */
package de.lorveria.viewer.common.config;

public abstract class AppSettings {
    /**
     * Static, so one registered object is shared across the whole process; replacing it does not
     * change references already obtained from getInstance.
     */
    private static AppSettings instance;
    private String windImageFile = "wind6.gif";
    private String applConfigFile = "appl.json";


    private String wodFile = "wod.json";
    private String gribFile = "grib.json";
    private String logFile = "appl.log";
    private String appName = "LorveRia";

    private String weatherDir = "weather";
    private String routingDir = "routing";
    private String voyagesDir = "voyages";

    private String routeTemplatesFile = "routeTemplates.json";
    private String voyagesFile = "voyages.json";


    /**
     * Version, data directory and user name start as empty strings, while the temp, manuals, speed
     * profile, API key and country fields below start null until set.
     */
    private String version = "";
    private String dataDir = "";
    private String userName = "";
    private String tempDirName;
    private String manualsDirName;

    /**
     * Null until setProduct is called; with null, isMultiPoint and isDemo are false and
     * getProductKind yields "sp".
     */
    private ProductType variant = null;
    private String speedProfileJson;
    private String apiKey;
    private String speedProfilesFile;
    private String country;
    private int selectedIndex = 0;
    private int maxRetries = 0;
    private int pollInterval = 0;
    private int count = 0;

    /**
     * The AppSettings field initializers above run before initialize, so a subclass may overwrite
     * those defaults there; the subclass's own field initializers and constructor body run only
     * after initialize returns, so initialize must not rely on them.
     */
    public AppSettings() {
        initialize();
    }

    protected abstract void initialize();

    public void setDataDir(String dataDir) {
        this.dataDir = dataDir;
    }

    public String getDataDir() {
        return this.dataDir;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * A null version is reported as an empty string, so callers never receive null here.
     */
    public String getVersion() {
        return this.version != null ? version : "";
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserName() {
        return this.userName;
    }

    public void setRouteTemplatesFile(String routeTemplatesFile) {
        this.routeTemplatesFile = routeTemplatesFile;
    }

    public String getRouteTemplatesFile() {
        return this.routeTemplatesFile;
    }

    public void setVoyagesFile(String voyagesFile) {
        this.voyagesFile = voyagesFile;
    }

    public String getVoyagesFile() {
        return this.voyagesFile;
    }

    public void setRoutingDir(String routingDir) {
        this.routingDir = routingDir;
    }

    public void setVoyagesDir(String voyagesDir) {
        this.voyagesDir = voyagesDir;
    }

    public String getRoutingDir() {
        return this.routingDir;
    }

    public String getVoyagesDir() {
        return this.voyagesDir;
    }

    public void setTempDirName(String tempDirName) {
        this.tempDirName = tempDirName;
    }

    public String getTempDirName() {
        return this.tempDirName;
    }

    public void setManualsDirName(String manualsDirName) {
        this.manualsDirName = manualsDirName;
    }

    public String getManualsDirName() {
        return this.manualsDirName;
    }

    public void setWeatherDir(String weatherDir) {
        this.weatherDir = weatherDir;
    }

    public String getWeatherDir() {
        return this.weatherDir;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAppName() {
        return this.appName;
    }

    public String getWindImageFile() {
        return windImageFile;
    }

    public void setWindImageFile(String windImageFile) {
        this.windImageFile = windImageFile;
    }

    public String getApplConfigFile() {
        return applConfigFile;
    }

    public void setApplConfigFile(String applConfigFile) {
        this.applConfigFile = applConfigFile;
    }

    public String getWodFile() {
        return wodFile;
    }

    public void setWodFile(String wodFile) {
        this.wodFile = wodFile;
    }

    public String getGribFile() {
        return gribFile;
    }

    public void setGribFile(String gribFile) {
        this.gribFile = gribFile;
    }

    public String getLogFile() {
        return logFile;
    }

    public void setLogFile(String logFile) {
        this.logFile = logFile;
    }

    public static void setInstance(AppSettings settings) {
        instance = settings;
    }

    public static AppSettings getInstance() {
        return instance;
    }

    public ProductType getProduct() {
        return variant;
    }

    public void setProduct(ProductType variant) {
        this.variant = variant;
    }

    public String getSpeedProfileJson() {
        return speedProfileJson;
    }

    public void setSpeedProfileJson(String speedProfileJson) {
        this.speedProfileJson = speedProfileJson;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getSpeedProfilesFile() {
        return speedProfilesFile;
    }

    public void setSpeedProfilesFile(String speedProfilesFile) {
        this.speedProfilesFile = speedProfilesFile;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
    }

    /**
     * Boxes the int field, so the result is never null; the same holds for getPollInterval and
     * getCount.
     */
    public Integer getMaxRetries() {
        return maxRetries;
    }

    public void setPollInterval(int pollInterval) {
        this.pollInterval = pollInterval;
    }

    public Integer getPollInterval() {
        return pollInterval;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public Integer getCount() {
        return count;
    }

    /**
     * Delegates to isMpVariant with the stored variant, so a constant added to the enum counts as
     * single-point unless isMpVariant lists it.
     */
    public boolean isMultiPoint() {
        return isMpVariant(variant);
    }

    public boolean isDemo() {
        return variant == ProductType.MP_DEMO || variant == ProductType.SP_DEMO;
    }

    /**
     * Checks the argument, not the field, so any variant can be classified; five of the eight
     * constants count as multi-point, and null does not.
     */
    public boolean isMpVariant(ProductType variant) {
        return variant == ProductType.DS || variant == ProductType.COASTAL || variant == ProductType.MP_WW
                || variant == ProductType.MP_DEMO || variant == ProductType.SKY_PM;
    }

    public String getProductKind() {
        return toProductKind(variant);
    }

    /**
     * Everything not multi-point, including null, maps to "sp"; for example COASTAL gives "mp" and
     * SP_WW gives "sp".
     */
    public String toProductKind(ProductType variant) {
        if (isMpVariant(variant)) {
            return "mp";
        }
        return "sp";
    }

    /**
     * DS, COASTAL, MP_WW, MP_DEMO and SKY_PM form the multi-point group tested by isMpVariant;
     * MP_DEMO and SP_DEMO are the two variants isDemo accepts.
     */
    public enum ProductType {
        DS,
        COASTAL,
        MP_WW,
        MP_DEMO,
        SKY_PM,
        SEAMAN_PRO,
        SP_DEMO,
        SP_WW
    }
}
