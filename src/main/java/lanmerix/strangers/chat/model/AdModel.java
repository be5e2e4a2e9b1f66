package lanmerix.strangers.chat.model;

/**
 * The server's ad, read by Gson from the "adModel" JSON of the connected state.
 */
public class AdModel {
    /**
     * Gson sets these fields directly from the JSON; any key missing there leaves its field null.
     */
    private String logo;
    private String appTitle;
    private String displayText;
    private String redirectUrl;

    public String getLogo() {
        return logo;
    }

    public String getAppTitle() {
        return appTitle;
    }

    public String getDisplayText() {
        return displayText;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }
}
