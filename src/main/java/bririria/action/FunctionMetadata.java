/*
 * Builds a metadata record for one exposed method as key/value entries on an ASObject: the
 * constructor seeds the name, the version and an empty argument list. Setters overwrite single
 * entries, and addArgument appends ArgumentMetadata records to that list.
 */
package bririria.action;

import bririria.GatewayConstants;
import bririria.io.ASObject;

import java.util.ArrayList;
import java.util.List;

/**
 * This class wraps a DescribeService() metadata object describing a public
 * method exposed by the Java Adapter.
 */
public class FunctionMetadata extends ASObject implements GatewayConstants {

    private FunctionMetadata() {
        // a name is required for this metadata type
        super();
    }

    public FunctionMetadata(String name) {
        super(METADATA_FUNCTION_ASOBJECT_TYPE);
        this.put(METADATA_NAME, name);
        this.put(METADATA_VERSION, METADATA_VERSION_NUMBER);
        this.put(METADATA_ARGUMENTS, new ArrayList());
    }

    public String getName() {
        return this.get(METADATA_NAME).toString();
    }


    public void setDescription(Object description) {
        this.put(METADATA_DESCRIPTION, description);
    }

    public void setVersion(Object version) {
        this.put(METADATA_VERSION, version);
    }

    public void setReturns(Object returns) {
        this.put(METADATA_RETURNS, returns);
    }

    /**
     * Appends to the stored argument list in place. If that entry holds something other than a
     * List, it is dropped and replaced by a new list holding only this argument. Synchronized so
     * concurrent adds on one instance do not interleave.
     */
    public synchronized void addArgument(ArgumentMetadata arg) {
        Object value = this.get(METADATA_ARGUMENTS);
        if ((value != null) && (value instanceof List)){
            List vec = (List)value;
            vec.add(arg);
            this.put(METADATA_ARGUMENTS, vec);
        }
        else {
            ArrayList arr = new ArrayList();
            arr.add(arg);
            this.put(METADATA_ARGUMENTS, arr);
        }
    }
}
