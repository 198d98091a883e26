// Stand-in for the xs speech-scoring SDK's CoreProvideTypeEnum (where scoring runs; not obtainable
// here), with the one value the app picks. The stand-in engine always scores on the device.
package com.constraint;

public enum CoreProvideTypeEnum {
    CLOUD
}
