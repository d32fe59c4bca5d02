/*
 * Reads the XML configuration and exposes its monitors keyed by monitor name. readConfig
 * deserializes a separate Config, keeps only its monitor list, and then builds the map from that
 * list.
 */
package com.soltevo.rre.anegada;

import com.soltevo.rre.bautils.ConfigException;
import com.soltevo.rre.bautils.Configuration;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Version;

@Root(name="configuration")
public class Config extends Configuration<Monitor> {

   @Version(revision=1.0)
   public Double version;
   
   @ElementList(inline=true)
   private ArrayList<Monitor> monitors;

   //~ Methods ...........................................................................................................................
   @Override
   public Map<String, Monitor> readConfig(File configFile) throws ConfigException {
      // Deserialization yields a new Config object, and only its monitors are copied into this
      // one.
      Config config = readConfig(configFile, getClass());
      monitors = config.monitors;
      return getItemMap();
   }

   @Override
   protected Map<String, Monitor> getItemMap() {
      // getItemMap needs monitors to be set first by readConfig. When two monitors share a name,
      // the later one in the list replaces the earlier one in the map.
      Map<String, Monitor> map = new HashMap<String, Monitor>(monitors.size());
      for (Monitor item : monitors) {
         map.put(item.getName(), item);
      }
      return map;
   }
}
