/*
 * Holds the five grants a serial number decodes to. They are set once by the constructor and read
 * only through the getters, and there are no setters, so a ProductInfo never changes after it is
 * built.
 */
package bririria.license;

/**
 * What a serial number grants.
 */
public class ProductInfo
{
    private boolean valid;
    private int cpus;
    private boolean nfr;
    private boolean extension;
    private boolean educational;

    public ProductInfo(boolean valid, int cpus, boolean nfr, boolean extension, boolean educational)
    {
        this.valid = valid;
        this.cpus = cpus;
        this.nfr = nfr;
        this.extension = extension;
        this.educational = educational;
    }

    public boolean isValid() { return valid; }
    public int getCPUs() { return cpus; }
    public boolean isNFR() { return nfr; }
    public boolean isExtension() { return extension; }
    public boolean isEducational() { return educational; }
}
