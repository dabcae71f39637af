/*
 * Result of parsing the partner list: the demo site and the public sites.
 */
package co.cytavia.app.model;

import java.util.List;

public class AllPartnerInfo {
    public SiteInfo demoSite = null;
    public List<SiteInfo> publicSites = null;
}
