package z.playw.engine.core;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

import z.playw.rpg.Mid;

/**
 * 资源加载器
 */
public final class ResourceLoader {
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static ResourceLoader instance;

    /**
     * 单例加载
     *
     * @return ResourceLoader实例
     */
    public static ResourceLoader getInstance() {
        if (instance == null) {
            instance = new ResourceLoader();
        }

        return instance;
    }

    /**
     * 加载图片
     *
     * @param fileName 图片文件名
     * @return 加载的图片对象，失败返回null
     */
    public static Image loadImage(String fileName) {
        try {
            // All resources are looked up under /x/. Only IOException is turned into null.
            return Image.createImage("/x/" + fileName);
        } catch (IOException e) {
            System.out.println("Image:" + fileName + "  not find");
            Mid.printError(e);
            return null;
        }
    }

    /**
     * 读取字节数据
     *
     * @param fileName 文件名
     * @return 读取的字节数组，失败返回null
     */
    public final byte[] readBytes(String fileName) {
        try {
            DataInputStream input = new DataInputStream(getClass().getResourceAsStream("/x/" + fileName));
            // Read one byte at a time until the end of the stream: available() may report less than
            // the whole resource.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            for (int b; (b = input.read()) != -1; ) {
                bytes.write(b);
            }
            byte[] data = bytes.toByteArray();

            try {
                input.close();
            } catch (Exception e) {
            }
            return data;
        } catch (Exception e) {
            // Any failure, including a missing resource, returns null instead of throwing.
            return null;
        }
    }
}
