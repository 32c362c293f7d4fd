package com.ab.cip;

import com.ab.io.ByteBuffer;

/**
 * Stand-in for the CIP library's request as a node's object receives it, with the answers it can
 * make.
 */
public class ServerServiceRequest {

    private final ServiceRequest serviceRequest;

    public ServerServiceRequest(ServiceRequest serviceRequest) {
        this.serviceRequest = serviceRequest;
    }

    public ServiceRequest getServiceRequest() {
        return serviceRequest;
    }

    public ServiceResponse createOkResponse(ByteBuffer data) {
        return new ServiceResponse((byte)0);
    }

    public ServiceResponse createErrorResponse(byte generalStatus) {
        return new ServiceResponse(generalStatus);
    }
}
