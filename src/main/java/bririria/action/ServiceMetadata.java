/*
 * Builds a metadata record for one exposed service class as key/value entries on an ASObject: the
 * constructor seeds the address, the version and an empty function list. Setters overwrite single
 * entries, and addFunction appends FunctionMetadata records, each of which carries its own
 * argument list.
 */
package bririria.action;

import bririria.GatewayConstants;
import bririria.io.ASObject;

import java.util.ArrayList;
import java.util.List;

/**
 * This class wraps a DescribeService() metadata object describing a service class
 * exposed by the Java Adapter.
 */
public class ServiceMetadata extends ASObject implements GatewayConstants {

    private ServiceMetadata() {
        // an address is required for this metadata type
        super();
    }

    public ServiceMetadata(String address) {
        super(METADATA_SERVICE_ASOBJECT_TYPE);
        this.put(METADATA_SERVICE_ADDRESS, address);
        this.put(METADATA_VERSION, METADATA_VERSION_NUMBER);
        this.put(METADATA_FUNCTIONS, new ArrayList());
    }

    public String getAddress() {
        return this.get(METADATA_SERVICE_ADDRESS).toString();
    }

    /**
     * A List entry grows in place, as in FunctionMetadata.addArgument. Any non-List value under
     * the functions key is replaced by a new list holding only this function.
     */
    public synchronized void addFunction(FunctionMetadata function) {
        Object value = this.get(METADATA_FUNCTIONS);
        if ((value != null) && (value instanceof List)){
            List vec = (List)value;
            vec.add(function);
            this.put(METADATA_FUNCTIONS, vec);
        }
        else {
            ArrayList arr = new ArrayList();
            arr.add(function);
            this.put(METADATA_FUNCTIONS, arr);
        }
    }

    public void setExtends(Object extendedClass) {
        this.put(METADATA_EXTENDS, extendedClass);
    }

    public void setSuffix(Object suffix) {
        this.put(METADATA_SUFFIX, suffix);
    }

    public void setDescription(Object description) {
        this.put(METADATA_DESCRIPTION, description);
    }

    /**
     * Overwrites the version seeded by the constructor.
     */
    public void setVersion(Object version) {
        this.put(METADATA_VERSION, version);
    }
}
