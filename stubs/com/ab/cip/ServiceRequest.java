package com.ab.cip;

import com.ab.io.ByteBuffer;

/**
 * Stand-in for the CIP library's service request: a service code and its data.
 */
public class ServiceRequest {

    private final byte serviceCode;
    private final ByteBuffer data;

    public ServiceRequest(byte serviceCode, ByteBuffer data) {
        this.serviceCode = serviceCode;
        this.data = data;
    }

    public byte getServiceCode() {
        return serviceCode;
    }

    public ByteBuffer getData() {
        return data;
    }
}
