package it.telnotor.fasticcid.fasticcid;

public class Constants
{
    /**
     * The footer service, posted to on every resume. Here it is the footer server stand-in in
     * stubs/, on this machine.
     */
    public static final String BASE_URL = "http://localhost:8089/footer";
}
