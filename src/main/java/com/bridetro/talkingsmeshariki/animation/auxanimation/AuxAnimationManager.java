package com.bridetro.talkingsmeshariki.animation.auxanimation;

import android.content.Context;
import android.content.SharedPreferences;

import com.bridetro.youtube.util.ApplicationUtils;

/**
 * Менеджер, ответственный за доступность вспом. анимаций
 */
public class AuxAnimationManager {
    private static final String INSTALLED_PREFERENCE_NAME = "aux_animations_installed";

    private final SharedPreferences mInstalledStatus;

    public AuxAnimationManager(Context context) {
        mInstalledStatus = context.getSharedPreferences(INSTALLED_PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Проверить, что анимация уже установлена (по коду анимации)
     * @param animationsSequence код анимации
     * @return состояние установки (false по умолчанию)
     */
    public boolean isInstalled(String animationsSequence) {
        return mInstalledStatus.getBoolean(animationsSequence, false);
    }

    /**
     * Commits synchronously and returns whether the write succeeded; the key is the animation
     * sequence code.
     */
    public boolean setInstalled(String animationSequence) {
        return mInstalledStatus.edit().putBoolean(animationSequence, true).commit();
    }

    /**
     * Сбросить сохраненные настройки доступности
     * @param utils утилиты приложения
     */
    public void reset(ApplicationUtils utils) {
        // Clearing happens only in debuggable builds, so release builds always keep their
        // installed flags.
        if (utils.isDebuggable()) {
            mInstalledStatus.edit()
                    .clear()
                    .commit();
        }
    }
}
