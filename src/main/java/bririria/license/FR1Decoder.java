package bririria.license;

/**
 * Stand-in for the serial number decoder. The serial format is not known, so
 * this decoder finds no serial valid: every serial decodes to an invalid
 * ProductInfo.
 */
public class FR1Decoder
{
    public ProductInfo decode(String serial)
    {
        return new ProductInfo(false, 0, false, false, false);
    }
}
