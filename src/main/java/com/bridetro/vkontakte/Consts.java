package com.bridetro.vkontakte;

/**
 * Marker shared by the VK sign-in classes (Vkontakte, VKDialog). It holds no member: the login
 * URL, redirect URL and permissions are Vkontakte's own constants.
 */
public interface Consts {
}
