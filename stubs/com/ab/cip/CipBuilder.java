package com.ab.cip;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Stand-in for the CIP library's builder: reads a key=value configuration file and makes the
 * stand-in CIP system from it.
 */
public class CipBuilder {

    public static Hashtable loadEnvironment(String fileName) throws IOException {
        Properties environment = new Properties();
        try (Reader reader = new FileReader(fileName)) {
            environment.load(reader);
        }
        return environment;
    }

    public static CipSystem createCipSystem(Hashtable environment) {
        return new CipSystem(environment);
    }

    /**
     * The stand-in node has no default objects (identity and the like) to register: only the
     * classes that its user registers answer.
     */
    public static void configureNodeDefaults(NodeImpl node) {
    }
}
