/*
 * Carries the framework type that the load-game message sends to the game.
 */
package tech.renlefen.mgp.core;

/**
 * 游戏信息
 */
public class GameInfo {
    public int unityFrameworkType;
}
