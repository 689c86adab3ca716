package it.telnotor.fasticcid.fasticcid.model;

/**
 * The footer service's answer, {"footer": {...}}. Filled by Gson.
 */
public class FooterResponse
{
    private Footer footer;

    public Footer getFooter() {
        return footer;
    }
}
