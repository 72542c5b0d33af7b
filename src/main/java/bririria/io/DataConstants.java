/*
 * AMF0 type markers: the byte DataOutput writes before each value to tell the reader how to read
 * the bytes after it. The values follow the AMF0 format, so changing any of them would make
 * clients misread the data.
 */
package bririria.io;

/**
 * The AMF0 type markers.
 */
public interface DataConstants
{
    public static final int NUMBER_TYPE = 0;
    public static final int BOOLEAN_TYPE = 1;
    public static final int STRING_TYPE = 2;
    public static final int OBJECT_TYPE = 3;
    public static final int MOVIECLIP_TYPE = 4;
    public static final int NULL_TYPE = 5;
    public static final int UNDEFINED_TYPE = 6;
    public static final int REFERENCE_TYPE = 7;
    public static final int ECMA_ARRAY_TYPE = 8;
    public static final int OBJECT_END_TYPE = 9;
    public static final int STRICT_ARRAY_TYPE = 10;
    public static final int DATE_TYPE = 11;
    public static final int LONG_STRING_TYPE = 12;
    public static final int UNSUPPORTED_TYPE = 13;
    public static final int RECORDSET_TYPE = 14;
    public static final int XML_TYPE = 15;
    public static final int TYPED_OBJECT_TYPE = 16;
}
