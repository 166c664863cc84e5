/*
 * Loads the given screen's assets, calls the static stopLoading, then drops its screen reference;
 * its run method can be handed to a thread.
 */
package app.game;

import game.GameScreen;

/**
 * 游戏屏幕异步任务
 *
 */
public final class ReleaseTask implements Runnable
{
    private GameScreen owner; // 执行任务的游戏屏幕

    public ReleaseTask(GameScreen gameScreen)
    {
        owner = gameScreen; // 关联游戏屏幕
    }

    public final void run()
    {
        owner.loadAssets();
        GameScreen.stopLoading();
        owner = null; // 解除引用
    }
}
