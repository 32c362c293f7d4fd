package com.ab.cip.objlib;

import com.ab.cip.EPath;
import com.ab.cip.ServerServiceRequest;
import com.ab.cip.ServiceResponse;

/**
 * Stand-in for the CIP library's implementation side of an object instance: it answers requests.
 */
public interface CipObjectImpl extends CipObject {

    public ServiceResponse handleServiceRequest(ServerServiceRequest serverServiceRequest, EPath remainingIoi);
}
