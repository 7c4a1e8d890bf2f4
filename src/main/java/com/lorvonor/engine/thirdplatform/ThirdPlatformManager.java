/*
 * Creates platform objects by reflection from the run config and keeps them in load order for
 * lookup by name. init calls initPlatform for each configured entry. A failure on any entry throws
 * and stops the loop, and platforms added before it stay in the list.
 */
package com.lorvonor.engine.thirdplatform;

import com.lorvonor.engine.TivicloudRunConfig;
import com.lorvonor.engine.manager.BaseManager;
import com.lorvonor.utils.Debug;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ThirdPlatformManager implements BaseManager {

    /**
     * Raw list of ThirdPlatform instances in load order; nothing rejects duplicates.
     */
    private List platforms = new ArrayList();

    public ThirdPlatformManager(){
    }

    // Platforms are loaded by class name from this package via their (Map) constructor
    public void initPlatform(ThirdPlatformConfig config){
        try {
            // The config name must be a simple class name; for example "FacebookPlatform" resolves
            // to com.lorvonor.engine.thirdplatform.FacebookPlatform.
            Class platformClass = Class.forName("com.lorvonor.engine.thirdplatform." + config.getName());
            Constructor constructor = platformClass.getDeclaredConstructor(Map.class);
            ThirdPlatform platform  = (ThirdPlatform) constructor.newInstance(config.getParams());
            platforms.add(platform);
        } catch (Exception e) {
            Debug.e("ThirdPlatformManager", "initThirdPlatform");
            Debug.e(e);
            // The caught exception is only logged and is not attached as the cause.
            throw new RuntimeException("Cannot init this Platform : " + config.getName());
        }
    }

    public boolean  hasPlatform(String name) {
        return findPlatform(name) != null;
    }

    @Override
    public void init(TivicloudRunConfig config) {
        for (ThirdPlatformConfig platformConfig : config.getThirdPlatformList()) {
            initPlatform(platformConfig);
        }
    }

    @Override
    public void release() {

    }

    public ThirdPlatform findPlatform(String name) {
        for(Object o : platforms){
            // Returns the first match in load order; a null name matches nothing, because
            // equals(null) is false.
            if(((ThirdPlatform)o).getName().equals(name))
                return (ThirdPlatform) o;
        }
        return null;
    }


    public List getPlatformNames(){
        List names = new ArrayList();
        for(Object platform : platforms){
            names.add(((ThirdPlatform)platform).getName());
        }
        return names;
    }
}
