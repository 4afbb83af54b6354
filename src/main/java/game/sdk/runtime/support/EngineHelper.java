package game.sdk.runtime.support;

/**
 * 引擎辅助对象，会话状态持有它
 */
public class EngineHelper {
}
