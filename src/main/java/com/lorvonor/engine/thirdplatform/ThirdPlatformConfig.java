/*
 * Pairs a platform class name with the raw parameter map that ThirdPlatformManager passes to that
 * class's Map constructor.
 */
package com.lorvonor.engine.thirdplatform;

import java.util.Map;

public class ThirdPlatformConfig {

    private String name;
    private Map params;
    public ThirdPlatformConfig(String name, Map params){
        this.name = name;
        this.params = params;
    }

    public String getName() {
        return name;
    }

    public Map getParams() {
        return params;
    }
}
