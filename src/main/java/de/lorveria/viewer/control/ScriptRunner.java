/*
 * Prints each available script engine to standard output, then evaluates a script from a URL in
 * the Nashorn engine and logs the string results of its hello and myTask functions.
 */
package de.lorveria.viewer.control;

import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineFactory;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import de.lorveria.viewer.common.log.LogDispatcher;

public class ScriptRunner {
	BooleanProperty running 	= new SimpleBooleanProperty(false);
	private URL scriptUrl;
	
	public ScriptRunner(URL scriptUrl) {
		this.scriptUrl = scriptUrl;
	}
	
	/**
	 * Errors are reported, not thrown. If no engine named nashorn exists, getEngineByName returns
	 * null, and the resulting exception reaches the last catch.
	 */
	public void runScript() {
        try {
			System.out.println("ScriptEngines:");
        	ScriptEngineManager manager = new ScriptEngineManager();
            List<ScriptEngineFactory> factories = 
                manager.getEngineFactories();
            for (ScriptEngineFactory engineFactory : factories) {
            	System.out.println("ScriptEngineFactory Info");
                String engName = engineFactory.getEngineName();
                String engVersion = engineFactory.getEngineVersion();
                String langName = engineFactory.getLanguageName();
                String langVersion = engineFactory.getLanguageVersion();
                System.out.printf("\tScript Engine: %s (%s)\n", 
                                   engName, engVersion);
                List<String> engNames = engineFactory.getNames();
                for(String name: engNames) {
                    System.out.printf("\tEngine Alias: %s\n", name);
                }
                System.out.printf("\tLanguage: %s (%s)\n", langName, 
                                   langVersion);
            }

            // The listing above only prints; a fresh manager does the actual lookup.
            manager = new ScriptEngineManager();
            ScriptEngine engine = manager.getEngineByName("nashorn");
            
            LogDispatcher.getInstance().log("Starting script: " + scriptUrl, LogDispatcher.LogLevel.INFO);
            // The reader decodes with the platform default charset, and the whole script runs
            // before any function is invoked, so hello and myTask must be defined at its top
            // level.
            try (Reader reader = new InputStreamReader(scriptUrl.openStream())) {
                engine.eval(reader);
            }
            Invocable inv = (Invocable) engine;
            Object obj2 = inv.invokeFunction("hello");
            
            // Both functions must return strings; any other result throws ClassCastException,
            // which the last catch logs.
            LogDispatcher.getInstance().log((String)obj2, LogDispatcher.LogLevel.INFO);
            
            Object obj = inv.invokeFunction("myTask");
            LogDispatcher.getInstance().log((String)obj, LogDispatcher.LogLevel.INFO);
            
        } catch (FileNotFoundException exp) {
            exp.printStackTrace();
        } catch (ScriptException se) {
            se.printStackTrace();
        } catch (NoSuchMethodException nm) {
            nm.printStackTrace();
        } catch (Exception nm) {
            LogDispatcher.getInstance().log(nm.getMessage(), LogDispatcher.LogLevel.ERROR);
        	nm.printStackTrace();
        }	
	}

}
