/*
 * Loads one map by ID from a packed "map" image bank and draws it. loadMap reads an item list and
 * an optional grid of background cells from one entry, then an optional sparse mask grid from the
 * next entry. It also swaps the static per-map bank mapPics. Images come from the static
 * publicPics bank for type 0 and from mapPics for any other type, so loadPublicPics and loadMap
 * must run before drawing. drawMap paints the cells and every item whose layer is not 1.
 * drawSprites paints the layer-1 items, so calling it after drawMap puts those items on top.
 */
package app.game;

import java.io.DataInputStream;
import java.io.IOException;

import app.image.ImageDrawer;
import app.resource.PackedImageBank;

/**
 * 游戏地图管理类
 */
public final class TileMap
{
    private int itemCount; // 地图元素总数量
    public int mapWidth; // 地图总宽
    public int mapHeight; // 地图总高
    public int itemX[]; // 元素 X 坐标
    public int itemY[]; // 元素 Y 坐标
    /**
     * Type 0 selects publicPics; any other value selects mapPics.
     */
    private int itemType[]; // 元素所用图库类型（0为公共图库）
    /**
     * The low 10 bits are the image index and bits 12 to 14 are the transform passed to
     * ImageDrawer.
     */
    private int itemPicCode[]; // 元素图片编码（含图片编号与变换标志）
    /**
     * Indexed as col + row * cellCols; -1 marks an empty cell, and loaded values keep only their
     * low 12 bits.
     */
    private int cellPic[]; // （格子） 图片对应编号
    private int cellFlag[]; // 格子所用图库类型
    /**
     * The top 4 bits of each cell's stored 16-bit value.
     */
    private int cellTransform[]; // 格子图片变换标志
    private int cellWidth; // 单个格子的宽度（像素）
    private int cellHeight; // 格子的高度
    public int cellRows; // 格子总行数
    private int cellCols; // 格子总列数


    /**
     * Positions in the item arrays of items whose layer byte was not -1, in file order.
     */
    private int specialIndex[]; // 特殊元素索引表
    /**
     * Raised in loadMap; only the constructor and reset set it back to 0.
     */
    private int specialCount; // 特殊元素数量
    /**
     * -1 for plain items. The value 1 is drawn by drawSprites; any other value is drawn by
     * drawMap.
     */
    private int itemLayer[]; // 元素在地图上的显示层级
    /**
     * -1 unless the item's layer is not -1, in which case it holds one extra byte from the file.
     */
    private int itemAux[]; // 元素辅助属性
    private int itemAux2[]; // 元素辅助属性2
    private int itemHidden[]; // 元素隐藏标记
    /**
     * Holds extraW * extraH entries, with -1 wherever the file gives no value.
     */
    public int extraMask[]; // 额外设置掩码
    public int extraW; // 额外区域宽度
    public int extraH; // 额外区域高度
    public int extraSize; // 额外区域总大小
    private PackedImageBank currentPicSet; // 当前地图图库
    private int animCounter; // 动画计数器
    public static PackedImageBank publicPics; // 公共图库（多地共用）
    public static PackedImageBank mapPics; // 地图图库（每个地图独立）

    /**
     * Incremented on every loadMap call, including calls with unknown IDs.
     */
    private static int callCount; // 地图加载次数计数器

    public TileMap(int unused)
    {
        specialCount = 0;
        animCounter = 0;
    }

    /**
     * Drops the mapPics reference without calling clearCache; publicPics is kept.
     */
    public final void reset()
    {
        itemCount = 0;
        mapWidth = 0;
        mapHeight = 0;
        itemPicCode = null;
        itemType = null;
        itemX = null;
        itemY = null;
        itemLayer = null;
        extraMask = null;
        specialCount = 0;
        specialIndex = null;
        itemHidden = null;
        extraW = 0;
        extraH = 0;
        extraSize = 0;
        cellPic = null;
        cellTransform = null;
        cellFlag = null;
        currentPicSet = null;
        mapPics = null;
    }

    private void selectPicSet(int type)
    {
        if(type == 0)
        {
            currentPicSet = publicPics;
            return;
        } else
        {
            currentPicSet = mapPics;
            return;
        }
    }

    /**
     * screenX and screenY are added to world positions to get screen positions, and their absolute
     * values are used as the view's left and top edges when culling.
     */
    public final void drawMap(int screenX, int screenY)
    {
         GameCanvas.graphics.setClip(0, 0, 240, 320);

        if(cellWidth > 0) // 存在格子数据时只绘制屏幕附近的格子
        {
            // Counts back one cell as a margin. Example: with screenX -100, 100 / 24 = 4, so begin
            // = 3, and columns 3 to 14 are visited because begin + 12 = 15 is the exclusive bound.
            int begin = Math.abs(screenX) / 24 - 1;
            int top = Math.abs(screenY) / 24 - 1;

            // Rows run from top to top + 15, clamped to the grid; both loops step in 24-pixel
            // units.
            for(int row = Math.max(0, top); row < Math.min(top + 13 + 3, cellRows); row++)
            {
                for(int col = Math.max(0, begin); col < Math.min(begin + 10 + 2, cellCols); col++)
                {
                    int cellIndex = col + row * cellCols;
                    selectPicSet(cellFlag[cellIndex]);

                    if(currentPicSet.getImage(cellPic[cellIndex]) == null)
                        continue;

                    // For public-bank image 27, a solid strip is filled from one pixel above the
                    // cell's bottom edge down to the screen bottom at 320, before the tile itself
                    // is drawn.
                    if(cellFlag[cellIndex] == 0 && cellPic[cellIndex] == 27) // 该格子下方至屏幕底部填充颜色
                    {
                        GameCanvas.graphics.setColor(35000);
                        GameCanvas.graphics.fillRect(col * 24 + screenX, row * 24 + screenY + 24 - 1, 24, 320 - (row * 24 + screenY + 24 - 1));
                    }

                    if(cellPic[cellIndex] > -1)
                        ImageDrawer.drawTransformed(currentPicSet.getImage(cellPic[cellIndex]), col * 24 + screenX, row * 24 + screenY, cellTransform[cellIndex]);
                }
            }
        }

        // 绘制层级不为1的地图元素
        int transformFlag = 0;
        int picIndex = 0;
        int picWidth = 0;
        int picHeight = 0;

        // Goes from last to first, so items earlier in the file are painted over later ones.
        for(int i = itemCount - 1; i >= 0; i--) {
            selectPicSet(itemType[i]);
            // Example: a code of 0x3016 gives transform 3 and image index 22.
            transformFlag = (itemPicCode[i] >> 12 & 7);
            picIndex = itemPicCode[i] & 1023;
            if(currentPicSet.getImage(picIndex) == null)
                continue;
            picWidth = currentPicSet.getImageWidth(picIndex);
            picHeight = currentPicSet.getImageHeight(picIndex);
            // Horizontal culling skips an item that starts more than 240 pixels right of the
            // view's left edge or ends before that edge.
            if(itemX[i] - Math.abs(screenX) > 240 || itemX[i] + picWidth < Math.abs(screenX))
                continue;
            if(itemLayer[i] == 1)
                continue;

            // 元素动画帧切换
            if(itemType[i] == 7 && picIndex == 22)
            {
                // The counter is shared by every such item and advances once per item per pass.
                // After the increment, values 2 and 3 modulo 4 show image 23 and values 0 and 1
                // show image 22.
                animCounter++;
                if(animCounter % 4 >= 2)
                    picIndex++;
            }

            // The draw below reads currentPicSet.currentImage rather than a return value, so this
            // call is repeated with the final picIndex, which may have been advanced for
            // animation.
            currentPicSet.getImage(picIndex);
            // The top bound is 0 while screenY is positive, otherwise |screenY|; hidden items are
            // never drawn.
            if(itemY[i] - Math.abs(screenY) <= 320 && itemY[i] + picHeight >= (screenY > 0 ? 0 : Math.abs(screenY)) && itemHidden[i] == 0)
                ImageDrawer.drawTransformed(currentPicSet.currentImage, screenX + itemX[i], screenY + itemY[i], transformFlag);
        }

         GameCanvas.graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Uses the same culling as drawMap's item pass but draws only layer-1 items, with no animation
     * and no clip reset.
     */
    public final void drawSprites(int screenX, int screenY)
    {
         // 绘制层级为1的地图元素
        int transformFlag = 0;
        int picIndex = 0;
        int picWidth = 0;
        int picHeight = 0;

        for(int i = itemCount - 1; i >= 0; i--) {
            selectPicSet(itemType[i]);
            transformFlag = (itemPicCode[i] >> 12 & 7);
            picIndex = itemPicCode[i] & 1023;
            if(currentPicSet.getImage(picIndex) == null)
                continue;

            picWidth = currentPicSet.getImageWidth(picIndex);
            picHeight = currentPicSet.getImageHeight(picIndex);

            if(itemX[i] - Math.abs(screenX) > 240 || itemX[i] + picWidth < Math.abs(screenX))
                continue;

            if(itemLayer[i] != 1)
                continue;

            currentPicSet.getImage(picIndex);
            if(itemY[i] - Math.abs(screenY) <= 320 && itemY[i] + picHeight >= (screenY > 0 ? 0 : Math.abs(screenY)) && itemHidden[i] == 0)
                ImageDrawer.drawTransformed(currentPicSet.currentImage, screenX + itemX[i], screenY + itemY[i], transformFlag);
        }
    }

    /**
     * Selects the item and cell entry for the map ID. Unknown IDs return early, but callCount is
     * still incremented.
     */
    public final void loadMap(int mapID)
    {
        callCount++;

        int startPicIndex = -1;

        switch(mapID)
        {
        case 0:
            startPicIndex = 27;
            break;

        case 1:
            startPicIndex = 29;
            break;

        case 2:
            startPicIndex = 32;
            break;

        case 3:
            startPicIndex = 34;
            break;

        case 4:
            startPicIndex = 36;
            break;

        case 5:
            startPicIndex = 38;
            break;

        case 6:
            startPicIndex = 40;
            break;

        case 7:
            startPicIndex = 42;
            break;

        case 11:
            startPicIndex = 2;
            break;

        case 12:
            startPicIndex = 4;
            break;

        case 13:
            startPicIndex = 6;
            break;

        case 14:
            startPicIndex = 8;
            break;

        case 20:
            startPicIndex = 10;
            break;

        case 50:
            startPicIndex = 16;
            break;

        case 51:
            startPicIndex = 17;
            break;

        case 52:
            startPicIndex = 18;
            break;

        case 53:
            startPicIndex = 19;
            break;

        case 54:
            startPicIndex = 20;
            break;
        case 55:
            startPicIndex = 21;
            break;
        case 56:
            startPicIndex = 22;
            break;
        case 57:
            startPicIndex = 23;
            break;
        case 58:
            startPicIndex = 24;
            break;
        case 59:
            startPicIndex = 25;
            break;
        case 60:
            startPicIndex = 26;
            break;
        case 101:
            startPicIndex = 14;
            break;

        case 103:
            startPicIndex = 12;
            break;

        case 104:
            startPicIndex = 0;
            break;
        }
        if(startPicIndex == -1)
            return;
        try
        {
            int mapPicIndex = -1;
            String bankName = "";
            int bankFrames = 0;
            int bankCacheSize = 0;
            // IDs 20 and 50 to 60 match no case here, so mapPics keeps whichever bank was loaded
            // before.
            switch(mapID) {
                case 0:
                case 5:
                case 11:
                    mapPicIndex = 1;
                    bankName = "sea";
                    bankFrames = 44;
                    bankCacheSize = 44;
                    break;
                case 1:
                    mapPicIndex = 2;
                    bankName = "boat";
                    bankFrames = 75;
                    bankCacheSize = 75;
                    break;
                case 2:
                case 3:
                case 12:
                case 101:
                    mapPicIndex = 3;
                    bankName = "tree";
                    bankFrames = 53;
                    bankCacheSize = 53;
                    break;
                case 4:
                case 13:
                    mapPicIndex = 4;
                    bankName = "lake";
                    bankFrames = 44;
                    bankCacheSize = 44;
                    break;
                case 6:
                case 14:
                    mapPicIndex = 5;
                    bankName = "fireh";
                    bankFrames = 75;
                    bankCacheSize = 75;
                    break;
                case 7:
                case 104:
                    mapPicIndex = 6;
                    bankName = "castal";
                    bankFrames = 68;
                    bankCacheSize = 68;
                    break;
                case 103:
                    mapPicIndex = 7;
                    bankName = "maze";
                    bankFrames = 8;
                    bankCacheSize = 8;
                    break;
            }
            if(mapPicIndex != -1)
                try
                {
                    // The previous bank's cache is cleared before it is replaced.
                    if(mapPics != null)
                    {
                        mapPics.clearCache();
                        mapPics = null;
                    }
                    mapPics = new PackedImageBank(bankName, bankFrames, bankCacheSize);
                    mapPics.closeStream();
                }
                catch(Exception exception1)
                {
                    // Only logged. If an older bank was released above, mapPics is left null.
                    System.out.println("Load map pic bin error!");
                }
            // Opened with 44 entries and a cache size of 0; entries are then read through
            // openEntry.
            PackedImageBank tileBin = new PackedImageBank("map", 44, 0);
            tileBin.closeStream();

            // The entry starts with the item count, width and height as unsigned shorts, followed
            // by four bytes that are skipped.
            DataInputStream stream = tileBin.openEntry(startPicIndex); // 获取指定编号数据项的输入流
            itemCount = stream.readUnsignedShort();
            String message = (new StringBuffer()).append("元素数量 = ").append(itemCount).toString();
            System.out.println(message);
            mapWidth = stream.readUnsignedShort();
            mapHeight = stream.readUnsignedShort();
            message = (new StringBuffer()).append("地图宽 = ").append(mapWidth).toString();
            System.out.println(message);
            message = (new StringBuffer()).append("地图高 = ").append(mapHeight).toString();
            System.out.println(message);
            // Read only to move past these four bytes.
            stream.readInt();
            itemPicCode = new int[itemCount];
            itemType = new int[itemCount];
            itemLayer = new int[itemCount];

            itemHidden = new int[itemCount];
            itemAux2 = new int[itemCount];
            itemX = new int[itemCount];
            itemY = new int[itemCount];
            itemAux = new int[itemCount];
            // 读取每个地图元素的属性（序号、类型、位置等）
            for(int k = 0; k < itemCount; k++)
            {
                // Each item record is an unsigned short code, an unsigned byte type and a signed
                // byte layer, then an extra byte when the layer is not -1, then signed short x and
                // y.
                itemPicCode[k] = stream.readUnsignedShort();
                itemType[k] = stream.readUnsignedByte();
                itemLayer[k] = stream.readByte();
                itemAux[k] = -1;
                itemAux2[k] = 0;
                if(itemLayer[k] != -1)
                {
                    itemAux[k] = stream.readByte();
                    specialCount++;
                }

                itemX[k] = stream.readShort();
                itemY[k] = stream.readShort();

                itemHidden[k] = 0;
            }

             // 读取格子地图相关数据（如有）
            int cellCount = stream.readUnsignedShort();
            cellPic = null;
            cellWidth = 0;
            // With no cell records, cellPic stays null and cellWidth 0, so drawMap draws no cells.
            // cellRows, cellCols and the other cell arrays keep their previous values.
            if(cellCount > 0)
            {
                // Cell width and height are signed bytes.
                cellWidth = stream.readByte();
                cellHeight = stream.readByte();

                // 计算格子的总行列数（处理整除与余数）
                // Rounded up so a partial cell at the edge still gets a slot. Example: width 500
                // with 24-pixel cells gives 20 remainder 20, so 21 columns.
                cellCols = mapWidth / cellWidth;
                if(mapWidth % cellWidth != 0)
                    cellCols++;
                cellRows = mapHeight / cellHeight;
                if(mapHeight % cellHeight != 0)
                    cellRows++;
                DebugLog.logValue("CellbgRows", cellRows);
                DebugLog.logValue("CellbgCols", cellCols);

                // Every cell starts at -1, so only cells listed in the file get an image.
                cellPic = new int[cellRows * cellCols];
                cellTransform = new int[cellPic.length];
                cellFlag = new int[cellPic.length];
                for(int j = 0; j < cellPic.length; j++)
                    cellPic[j] = -1;

                for(int k = 0; k < cellCount; k++)
                {
                    // Each cell record is a signed short index, a signed short packed value and an
                    // unsigned byte bank flag. Example: 0x2005 splits into transform 2 and image
                    // 5.
                    short cellIndex = stream.readShort();
                    cellPic[cellIndex] = stream.readShort();
                    cellTransform[cellIndex] = cellPic[cellIndex] >> 12 & 15;
                    cellPic[cellIndex] &= 4095;
                    cellFlag[cellIndex] = stream.readUnsignedByte();
                }
            }
            stream.close();

            // 记录特殊元素的下标
            int k = 0;
            // Sized by the running specialCount, then filled with item positions in file order.
            specialIndex = new int[specialCount];
            message = (new StringBuffer()).append("SpecialPicCount = ").append(specialCount).toString();
            System.out.println(message);
            for(int j = 0; j < itemCount; j++)
                if(itemLayer[j] != -1)
                {
                    specialIndex[k] = j;
                    k++;
                }

            //加载扩展数据
            int borderDataIndex = -1;

            // Each mask entry is the item entry plus one, for example 27 and 28 for map 0. IDs 50
            // to 60 have no mask entry, so the extra fields keep their earlier values.
            switch(mapID)
            {
            case 0:
                borderDataIndex = 28;
                break;

            case 1:
                borderDataIndex = 30;
                break;

            case 2:
                borderDataIndex = 33;
                break;
            case 3:
                borderDataIndex = 35;
                break;
            case 4:
                borderDataIndex = 37;
                break;
            case 5:
                borderDataIndex = 39;
                break;
            case 6:
                borderDataIndex = 41;
                break;
            case 7:
                borderDataIndex = 43;
                break;

            case 11:
                borderDataIndex = 3;
                break;
            case 12:
                borderDataIndex = 5;
                break;
            case 13:
                borderDataIndex = 7;
                break;
            case 14:
                borderDataIndex = 9;
                break;
            case 20:
                borderDataIndex = 11;
                break;

            case 101:
                borderDataIndex = 15;
                break;
            case 103:
                borderDataIndex = 13;
                break;
            case 104:
                borderDataIndex = 1;
                break;
            }

            if(borderDataIndex > -1)
            {
               
                // A leading byte greater than 0 means a mask follows; otherwise the entry is
                // closed after that byte.
                DataInputStream dataInputStream;
                // 检查是否存在并读取掩码配置
                if((dataInputStream = tileBin.openEntry(borderDataIndex)).readByte() > 0)
                {
                    extraW = dataInputStream.readUnsignedShort();
                    extraH = dataInputStream.readUnsignedShort();
                    // Example: a 10 by 8 mask gives 80 slots, each set to -1.
                    extraSize = extraW * extraH;
                    extraMask = new int[extraSize];
                    for(int i = 0; i < extraMask.length; i++)
                        extraMask[i] = -1;
                    // The count of sparse records that follow, each an unsigned short index and a
                    // signed byte value.
                    int len = dataInputStream.readUnsignedShort();
                    message = (new StringBuffer()).append("len = ").append(len).toString();
                    System.out.println(message);
                    int maskIndex = 0;
                    for(int i = 0; i < len; i++)
                    {
                        maskIndex = dataInputStream.readUnsignedShort();
                        extraMask[maskIndex] = dataInputStream.readByte();
                    }

                }
                dataInputStream.close();
            }
            // The map bank is needed only during loading, so its cache is cleared once both
            // entries are read.
            tileBin.clearCache();
            return;
        }
        catch(Exception exception)
        {
            // Any read failure is printed with the map ID; fields already filled stay as they are.
            String message = (new StringBuffer()).append(exception.getMessage()).append(" index:").append(mapID).toString();
            System.out.println(message);
        }

    }

    /**
     * Both draw passes skip flagged items; loadMap sets every flag back to 0.
     */
    public final void setItemHidden(int index, boolean isHide)
    {
       
        itemHidden[index] = 1;
    }

    /**
     * Must run before drawing any type-0 item or cell, since selectPicSet hands out publicPics.
     */
    public static void loadPublicPics()
        throws IOException
    {
        publicPics = new PackedImageBank("pub", 30, 30);
        publicPics.closeStream();
    }

    /**
     * Clears the shared bank's cache but keeps the publicPics reference.
     */
    public static void releasePublicPics()
    {
        publicPics.clearCache();
    }
}
