package com.rsa.ssl;

import java.util.Hashtable;

/**
 * This class represents an algorithm-device binding.
 *
 * <P>
 * Initially, no bindings are present in a new object.  The
 * {@link #getDefaultDevice() default device} is "Java" unless another one is given.
 * It is used for every algorithm that has no device explicitly bound to it.
 */
public class DeviceSelector
{

    private final Hashtable deviceMap;
    private final String defaultDevice;

    /**
     * Constructs a new, empty device selector.
     * The default device is "Java".
     */
    public DeviceSelector()
    {
        this("Java");
    }

    /**
     * Constructs a new, empty device selector with the specified default device.
     *
     * @param aDefaultDevice the default device name
     */
    public DeviceSelector(String aDefaultDevice)
    {
        this(new Hashtable(), aDefaultDevice);
    }

    /**
     * Internal Constructor.
     *
     * @param deviceMap algorithm type to device mapping
     * @param defaultDevice Default device name
     */
    private DeviceSelector(Hashtable deviceMap, String defaultDevice)
    {
        this.deviceMap = deviceMap;
        this.defaultDevice = defaultDevice;
    }

    /**
     * Sets the device to use for the specified algorithm.
     *
     * @param algo the algorithm (hash, cipher, RSA, etc.)
     * @param deviceNumber the device name
     * @see AlgorithmType
     */
    public void setDevice(AlgorithmType algo, String deviceNumber)
    {
        // Hashtable rejects null, so a null algorithm or device name throws NullPointerException;
        // a second call for the same algorithm replaces the earlier binding.
        deviceMap.put(algo, deviceNumber);
    }

    /**
     * Returns the device used for the specified algorithm.
     *
     * @param algo the algorithm (hash, cipher, RSA, etc.)
     * @return the device name for the specified algorithm
     */
    public String getDevice(AlgorithmType algo)
    {
        String device = (String) deviceMap.get(algo);
        // Because the map never holds null values, null here means only that no binding exists; a
        // null default device is returned as is.
        return (device == null ? defaultDevice : device);
    }

    /**
     * Returns the default device, which is used when there is no algorithm-specific binding.
     *
     * @return the default device name
     */
    public String getDefaultDevice()
    {
        return defaultDevice;
    }

    /**
     * Returns a copy of this device selector.
     *
     * @return the clone
     */
    @Override
    public Object clone()
    {
        // The map is copied so later setDevice calls on either selector do not affect the other;
        // keys and device names are shared.
        Hashtable newDeviceMap = (Hashtable) deviceMap.clone();
        return new DeviceSelector(newDeviceMap, defaultDevice);
    }
}
