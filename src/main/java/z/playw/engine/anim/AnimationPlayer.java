package z.playw.engine.anim;

import javax.microedition.lcdui.Graphics;

import z.playw.engine.core.SpriteSheet;

/**
 * 动画播放器
 */
public final class AnimationPlayer {

    /**
     * -1表示动画尚未开始
     */
    private static int UNSET = -1;
    /**
     * 存储动画的开始时间
     */
    private long startTime;

    /**
     * 管理动画的数据结构
     */
    public SpriteSheet animation;

    /**
     * 当前渲染的帧索引
     */
    public int frame;

    /**
     * 用于保存渲染方法的返回值
     */
    private int result;

    /**
     * 构造函数
     *
     * @param animation 动画资源
     */
    public AnimationPlayer(SpriteSheet animation) {
        // Starting as UNSET makes the first drawFrame call's time become time zero.
        this.animation = animation;
        // 初始化为未开始状态
        startTime = UNSET;
    }

    /**
     * 绘制动画
     *
     * @param g          图形上下文对象
     * @param anim       要播放的动画ID
     * @param systemTime 当前系统时间
     * @param x          X坐标
     * @param y          Y坐标
     * @param loop       是否循环播放
     * @return 绘制结果 动画ID为-1时返回-1
     */
    public final int drawAnimation(Graphics g, int anim, long systemTime,
                                   int x, int y, boolean loop) {
        if (anim != -1) {
            // drawAnimation always draws without a transform.
            return drawFrame(g, anim, systemTime, x, y, 0, loop);
        }
        // 无效的动画ID
        return -1;
    }

    /**
     * 绘制动画帧
     *
     * @param g          图形上下文对象
     * @param anim       要播放的动画ID
     * @param systemTime 当前系统时间
     * @param x          X坐标
     * @param y          Y坐标
     * @param transform  变换参数
     * @param loop       是否循环播放
     * @return 绘制结果 -1表示动画播放完毕
     */
    public final int drawFrame(Graphics g, int anim, long systemTime,
                               int x, int y, int transform, boolean loop) {
        // 如果是新播放的动画，记录开始时间
        if (startTime == UNSET) {
            // Elapsed time is measured from here in the caller's time units. For example, start
            // 1000 and now 1250 give 250.
            startTime = systemTime;
        }

        // 计算并记录当前渲染的帧索引
        frame = animation.getFrameIndex(anim, systemTime - startTime, loop);
        // 绘制动画并获取结果
        result = animation.drawAnimation(g, anim, systemTime - startTime, x, y, transform, loop);

        // 动画播放完毕
        if (result == -1) {
            // A looping animation restarts at elapsed zero on the next call. A non-looping one
            // keeps its start time, so it stays at the end.
            if (loop) {
                reset();
            }
        }

        return result;
    }

    /**
     * 重置动画播放状态
     */
    public final void reset() {
        // 重置动画开始时间为未开始状态
        startTime = UNSET;
    }

    /**
     * 获取动画的总帧数
     *
     * @param anim 动画ID
     * @return 动画的帧数
     */
    public final int getFrameLength(int anim) {
        return animation.getCellCount(anim);
    }

}
