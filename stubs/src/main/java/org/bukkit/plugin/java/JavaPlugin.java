// Stand-in for the Bukkit API (not the real one; README.md names it): only the members Sytevio calls.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    private PluginDescriptionFile description;
    private File dataFolder;
    private Logger logger;
    private FileConfiguration config;
    private boolean enabled;

    /** For the stand-in host, right after it made the plugin. */
    public final void init(PluginDescriptionFile description, File dataFolder, Logger logger) {
        this.description = description;
        this.dataFolder = dataFolder;
        this.logger = logger;
    }

    /** For the stand-in host: enabled first, then onEnable; onDisable, then disabled. */
    public final void setEnabled(boolean enable) {
        if (enable == enabled) { return; }
        if (enable) {
            enabled = true;
            onEnable();
        } else {
            // Here onDisable runs while isEnabled() is still true; Bukkit clears the flag before
            // calling onDisable.
            onDisable();
            enabled = false;
        }
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }

    @Override
    public String getName() { return description.getName(); }

    @Override
    public PluginDescriptionFile getDescription() { return description; }

    @Override
    public boolean isEnabled() { return enabled; }

    public Logger getLogger() { return logger; }

    public File getDataFolder() { return dataFolder; }

    public FileConfiguration getConfig() {
        if (config == null) {
            try {
                // Keys missing from the file get no defaults from the jar's config.yml here,
                // unlike Bukkit, which sets them as defaults.
                config = FileConfiguration.load(new File(dataFolder, "config.yml"));
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read " + getName() + "/config.yml", e);
            }
        }
        return config;
    }

    public void saveConfig() {
        try {
            dataFolder.mkdirs();
            getConfig().save(new File(dataFolder, "config.yml"));
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save config.yml", e);
        }
    }

    /** Copies the config.yml that the jar holds, unless the data folder has one. */
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) { return; }
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            // Returns quietly when the jar has no config.yml; Bukkit throws
            // IllegalArgumentException.
            if (in == null) { return; }
            dataFolder.mkdirs();
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save config.yml", e);
        }
    }
}
