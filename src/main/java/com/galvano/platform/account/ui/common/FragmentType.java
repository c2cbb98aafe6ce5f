package com.galvano.platform.account.ui.common;

/**
 * The SDK's screens, each with the kind of menu it takes: a main tab (TOP_MENU), a screen under
 * one (SUB_MENU), or a layer over the current screen (LAYER).
 */
public enum FragmentType {
    /**
     * Each constant's name() is also its fragment's tag in BaseFragmentPagerActivity, so renaming
     * a constant changes the tag any lookup by name must use.
     */
    LOGIN_ACCOUNT_FRAGMENT(MenuType.LAYER),
    CLICK_WRAP_FRAGMENT(MenuType.LAYER),
    PASSWORD_FIND_FRAGMENT(MenuType.LAYER),
    ACCOUNT_ENROLL_FRAGMENT(MenuType.LAYER),
    PROFILE_INFO_FRAGMENT(MenuType.TOP_MENU),
    JOYPLE_GAMES_WEBVIEW(MenuType.TOP_MENU),
    ACCOUNT_MANAGE_FRAGMENT(MenuType.TOP_MENU),
    SETTING_INFO_FRAGMENT(MenuType.TOP_MENU),
    EMAIL_SETUP_FRAGMENT(MenuType.SUB_MENU),
    EMAIL_ENROLL_FRAGMENT(MenuType.SUB_MENU);

    public enum MenuType {
        TOP_MENU, SUB_MENU, LAYER
    }

    public final MenuType menuType;

    FragmentType(MenuType menuType) {
        this.menuType = menuType;
    }

    public MenuType getMenuType() {
        return menuType;
    }
}
