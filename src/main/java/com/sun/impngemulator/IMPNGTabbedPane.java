/*
 * Removes every ConfigDependentTab reporting an empty configuration; start walks from the last tab
 * down so each removal leaves unvisited indexes unchanged.
 */
package com.sun.impngemulator;

import com.sun.kvem.ConfigDependentTab;
import com.sun.kvem.TabbedPane;

import java.awt.Component;

public class IMPNGTabbedPane extends TabbedPane {
    
    public void start(){
        for (int i = getTabCount() ; i > 0 ; i--){
            Component tab = getComponentAt(i - 1);
            if (tab instanceof ConfigDependentTab  && ((ConfigDependentTab)tab).isEmptyConfiguration()){
                remove(i-1);
            }
        }
    }
}
