package cn.m4399.operate;

/**
 * What a button of an anti-addiction prompt does.
 */
public enum PopupAction {
    NEW_POPUPS, CLOSE_POPUP, IMPROVE_INFO, SWITCH_ACCOUNT, EXIT_GAME
}
