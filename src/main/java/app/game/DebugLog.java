package app.game;

/**
 * 调试日志输出工具类
 *
 */
public final class DebugLog
{
    /**
     * 输出带标签的数值
     * @param tag 标签名
     * @param value 数值
     */
    public static void logValue(String tag, long value) {
        // Prints "tag = value".
        System.out.println((new StringBuffer()).append(tag).append(" = ").append(value).toString());
    }

    /**
     * 输出带标签的字符串
     * @param tag 标签名
     * @param message 信息
     */
    public static void logTagged(String tag, String message) {
        // Prints "[tag]" followed by two tabs and the message.
        System.out.println((new StringBuffer()).append("[").append(tag).append("]").append('\t').append('\t').append(message).toString());
    }
}
