package bririria.action;

import bririria.GatewayConstants;
import bririria.io.ASObject;

/**
 * This class wraps a DescribeService() metadata object describing an argument to a public
 * method exposed by the Java Adapter.
 */
public class ArgumentMetadata extends ASObject implements GatewayConstants {

    private ArgumentMetadata() {
        // a name is required for this metadata type
        super();
    }

    public ArgumentMetadata(String name) {
        super(METADATA_ARGUMENT_ASOBJECT_TYPE);
        this.put(METADATA_NAME, name);
        this.put(METADATA_VERSION, METADATA_VERSION_NUMBER);
    }

    public String getName() {
        return this.get(METADATA_NAME).toString();
    }


    public void setDescription(Object description) {
        this.put(METADATA_DESCRIPTION, description);
    }

    public void setType(Object type) {
        this.put(METADATA_TYPE, type);
    }

    public void setRequired(Object req) {
        this.put(METADATA_REQUIRED, req);
    }

}
