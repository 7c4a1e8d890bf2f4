/*
 * Shared base for platforms that keeps the constructor's parameter map and answers getParam
 * lookups from it.
 */
package com.lorvonor.engine.thirdplatform;

import java.util.Map;

public abstract  class BaseThirdPlatform  implements ThirdPlatform{

    protected Map<String,String> paramMap;
    public BaseThirdPlatform(Map<String,String> paramMap){
        this.paramMap  = paramMap;
    }

    @Override
    public String getParam(String name) {
        return paramMap.get(name);
    }

}
