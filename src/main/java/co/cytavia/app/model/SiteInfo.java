package co.cytavia.app.model;

import java.util.HashMap;

/**
 * Describes one partner site, filled from JSON by Api. url() prefers an explicit fqdn and
 * otherwise builds an HTTPS address from the subdomain.
 */
public class SiteInfo {
    private static final String FQDN_FORMAT = "https://%s.app-host.example/";

    public String id = null;
    public String subdomain = null;
    public String fqdn = null;
    public String name = null;
    public String description = null;
    public HashMap<String, String> label = new HashMap<String, String>();

    public String url() {
        if (fqdn != null && !fqdn.isEmpty()) {
            return fqdn;
        } else if (subdomain != null && !subdomain.isEmpty()) {
            return String.format(FQDN_FORMAT, subdomain);
        } else {
            // Both values are null or empty, so the site has no address.
            return null;
        }
    }
}
