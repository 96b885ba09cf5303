package com.rsa.ssl;

/**
 * A kind of algorithm (hash, cipher, RSA, ...) that a {@link DeviceSelector}
 * binds to a device.
 */
public final class AlgorithmType
{
    private final String name;

    public AlgorithmType(String name)
    {
        this.name = name;
    }

    public String toString()
    {
        return name;
    }
}
