/*
 * Declares no fields or methods, so its instances carry no data.
 */
package com.ralleto.NotiService;

public class ChatItem {
}
