/*
 * Plugin entry point: builds the config and language managers, then one handler each for prone,
 * wall climb and slide, and registers a listener for each action whose config flag is on. All
 * three handlers are created whatever the flags say, so onDisable and reload can call cleanup on
 * each of them. The same handler objects are passed to several listeners, so those listeners share
 * one set of per-player state. The moreactions command either clears all action state and reloads
 * config and language, or prints help with each action's on/off status.
 */
package tokyo.topi.moreActions;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

import tokyo.topi.moreActions.action.ProneAction;
import tokyo.topi.moreActions.action.SlideAction;
import tokyo.topi.moreActions.action.WallClimbAction;
import tokyo.topi.moreActions.config.ConfigManager;
import tokyo.topi.moreActions.config.LanguageManager;
import tokyo.topi.moreActions.listener.ProneListener;
import tokyo.topi.moreActions.listener.SlideListener;
import tokyo.topi.moreActions.listener.WallClimbListener;

/**
 * MoreActions - 提供匍匐、攀墙等动作功能
 */
public final class MoreActions extends JavaPlugin {

    private ConfigManager configManager;
    private LanguageManager languageManager;
    private ProneAction proneAction;
    private WallClimbAction wallClimbAction;
    private SlideAction slideAction;

    @Override
    public void onEnable() {
        // 初始化配置和语言管理器
        configManager = new ConfigManager(this);
        // Action methods read settings and messages through the getters below, so both managers
        // must exist before any listener can fire.
        languageManager = new LanguageManager(this);
        
        // 初始化动作处理器
        proneAction = new ProneAction(this);
        wallClimbAction = new WallClimbAction(this);
        slideAction = new SlideAction(this);
        
        // 根据配置注册监听器
        if (configManager.isProneEnabled()) {
            // Flags are checked only here, so a later loadConfig does not add or remove listeners,
            // while the status lines printed by the command do read the reloaded flags.
            getServer().getPluginManager().registerEvents(
                new ProneListener(proneAction, wallClimbAction, slideAction), this);
            getLogger().info(languageManager.getMessage("console-prone-enabled"));
        }
        
        if (configManager.isWallClimbEnabled()) {
            getServer().getPluginManager().registerEvents(
                new WallClimbListener(wallClimbAction, proneAction), this);
            getLogger().info(languageManager.getMessage("console-wallclimb-enabled"));
        }
        
        if (configManager.isSlidingEnabled()) {
            getServer().getPluginManager().registerEvents(
                new SlideListener(slideAction, wallClimbAction), this);
            getLogger().info(languageManager.getMessage("console-slide-enabled"));
        }
        
        // 启用插件时输出信息
        getLogger().info(languageManager.getMessage("console-plugin-enabled"));
    }

    @Override
    public void onDisable() {
        // 清理所有玩家状态
        if (proneAction != null) {
            // The null checks cover an onEnable that stopped before the handlers were assigned.
            proneAction.cleanup();
        }
        if (wallClimbAction != null) {
            wallClimbAction.cleanup();
        }
        if (slideAction != null) {
            slideAction.cleanup();
        }
        
        getLogger().info(languageManager.getMessage("console-plugin-disabled"));
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Returning false for any other command name lets Bukkit show that command's usage text.
        if (!command.getName().equalsIgnoreCase("moreactions")) {
            return false;
        }

        // 处理 reload 子命令
        if (args.length > 0 && args[0].equalsIgnoreCase("reload")) {
            // Only the first argument is inspected; no argument or any other word falls through to
            // the help output.
            if (!sender.hasPermission("moreactions.reload")) {
                sender.sendMessage(languageManager.getMessage("cmd-no-permission"));
                return true;
            }

            // 清理当前状态
            proneAction.cleanup();
            wallClimbAction.cleanup();
            slideAction.cleanup();

            // 重新加载配置和语言
            configManager.loadConfig();
            languageManager.loadLanguage();

            sender.sendMessage(languageManager.getMessage("cmd-reload-success"));
            sender.sendMessage(languageManager.getMessage("cmd-reload-warn"));
            return true;
        }

        // 显示帮助信息
        String enabledStr = languageManager.getMessage("cmd-status-enabled");
        String disabledStr = languageManager.getMessage("cmd-status-disabled");
        
        sender.sendMessage(languageManager.getMessage("cmd-help-header"));
        sender.sendMessage(languageManager.getMessage("cmd-help-reload"));
        // Each status template is a String.format pattern that receives the enabled or disabled
        // text as its single argument.
        sender.sendMessage(String.format(languageManager.getMessage("cmd-status-prone"), 
                configManager.isProneEnabled() ? enabledStr : disabledStr));
        sender.sendMessage(String.format(languageManager.getMessage("cmd-status-wallclimb"), 
                configManager.isWallClimbEnabled() ? enabledStr : disabledStr));
        sender.sendMessage(String.format(languageManager.getMessage("cmd-status-slide"), 
                configManager.isSlidingEnabled() ? enabledStr : disabledStr));

        // Always true, so Bukkit never prints usage for this command.
        return true;
    }

    /**
     * 获取配置管理器
     */
    public ConfigManager getConfigManager() {
        return configManager;
    }

    /**
     * 获取语言管理器
     */
    public LanguageManager getLanguageManager() {
        return languageManager;
    }
}
