package quavivo.maqraafatima.models;

/**
 * A country, the type of AppZone.mCountries.
 */
public class CountryClass {
    /**
     * The fields are package-private and have no accessors, so only code in this package reads
     * them.
     */
    int id;
    String name;
}
