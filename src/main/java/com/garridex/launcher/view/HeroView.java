/*
 * Contract for views that can switch hero mode on and off.
 */
package com.garridex.launcher.view;

public interface HeroView {
    
    public void enableHeroMode();
    
    public void disableHeroMode();
    
}
