/*
 * Wraps one MIDP Player built from a ".b" resource whose first byte selects the audio format and
 * whose remaining bytes are the sound itself, copied into memory. prepare realizes and prefetches
 * the player and applies the shared GameCanvas volume; playOnce and playLooped then start it. A
 * type byte outside 0 to 3 leaves the player null, and prepare and stop then return without doing
 * anything. Any failure while reading the resource or creating the player is rethrown unchecked
 * from the constructor.
 */
package app.game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * 游戏音效播放器封装类
 * 封装MIDP 2.0的Player控制对象的创建、播放、音量控制
 *
 */
public final class SoundPlayer
{
    private Player player; //MIDP多媒体播放器对象
    /**
     * Holds every byte after the type byte; the player reads them through an in-memory stream.
     */
    private byte[] audioData; //原始音频数据缓存

    /**
     * 构造播放器 加载并创建指定格式的音频播放器
     * @param soundName 音频文件名（不含扩展名）
     */
    public SoundPlayer(String soundName)
    {
        try {
            int audioType = 0;

            // 资源流首字节为音频类型，其余为音频数据
            InputStream resourceStream = game.GameCanvas.getResourceStream("".getClass(), (new StringBuffer()).append("/").append(soundName).append(".b").toString());
            audioType = resourceStream.read();
            // Sized by available() once the type byte is consumed; readFully throws EOFException
            // if fewer bytes arrive.
            audioData = new byte[resourceStream.available()];
            new DataInputStream(resourceStream).readFully(audioData);
            resourceStream.close();
            // The resource stream is already closed, so the player reads from the buffered copy
            // instead.
            resourceStream = new ByteArrayInputStream(audioData);

            // 根据类型创建对应MIDP播放器
            switch(audioType)
            {
            case 0: // WAV音频文件
                player = Manager.createPlayer(resourceStream, "audio/x-wav");
                break;

            case 1: // MIDI音频文件
                player = Manager.createPlayer(resourceStream, "audio/midi");
                break;

            case 2: // AMR音频文件
                player = Manager.createPlayer(resourceStream, "audio/amr");
                break;

            case 3: // MP3音频文件
                player = Manager.createPlayer(resourceStream, "audio/mpeg");
                break;
            }
        }
        catch(Throwable throwable) {
            // Lets checked exceptions such as IOException or MediaException leave the constructor
            // without a throws clause.
            throw sneakyThrow(throwable);
        }
    }

    /**
     * 预加载播放器并设置音量
     */
    public final boolean prepare() throws MediaException {
        if(player == null)
            return false;
        player.realize();
        player.prefetch();

        // 设置音量
        VolumeControl volumeControl = (VolumeControl)player.getControl("VolumeControl");
        // Some devices may offer no VolumeControl; the player then keeps its default level.
        if(volumeControl != null)
            volumeControl.setLevel(GameCanvas.volume);
        
        return true;

    }

    /**
     * 停止播放音频
     */
    public final void stop() throws MediaException {
        if(player == null)
            return;
        player.stop();
    }

    /**
     * 循环播放音频
     */
    public final boolean playLooped() throws MediaException {
        // A fixed count of 10000 repeats, not an endless loop.
        player.setLoopCount(10000); // 设置循环次数
        player.start();
        return true;
    }

    /**
     * 仅播放一次音频
     */
    public final boolean playOnce() throws MediaException {
        player.setLoopCount(1); // 播放一次
        player.start();
        return true;
    }

    /**
     * The cast to T is erased to Throwable, so the original exception is thrown unchanged; the
     * RuntimeException return type only lets callers write "throw sneakyThrow(t)".
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T{
        throw (T)t;
    }
}
