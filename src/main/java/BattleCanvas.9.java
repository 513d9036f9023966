import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleCanvas extends FullCanvas implements Runnable
  {
    static final int HELP_PAGE_COUNT = 6;
    /**技能序号对应的等级数组下标*/
    private static final byte[] LEVEL_SLOT = {3, 4, 5, 6, 7, 1, 2};
    private int gameType = 0;
    private int maxHelpPage = 5;
    /**游戏的图片资源*/
    private Image[] img = new Image[16];
    private int stage;
    private int menuState;
    private int panelY;
    private int rowHeight;
    private int gameState = 0;
    private int frameCount = 0;
    private int moveIndex = 0;
    private int skillIndex = 0;
    private int helpPage = 0;
    private int offsetY = 0;
    private int counter = 0;
    private int comboCount = 0;
    /**
     * Font.getFont(0, 0, 8) is the small plain system font. Two pixels are added between lines.
     */
    private int lineHeight = 2 + Font.getFont(0, 0, 8).getHeight();
    private int[] activeSlots = new int[2];
    private int[] stats = new int[4];
    private int[] playerStats = new int[5];
    /**
     * Indices 9..12 are scratch space for splitting numbers into digits before drawing.
     */
    private int[] digits = new int[13];
    private int[] levels = new int[10];
    private int[] costs = new int[11];
    private int[] scoreDigits = new int[12];
    private int[] facing = new int[10];
    private int[] skillCodes = new int[10];
    private int[] records = new int[10];
    private boolean pausehelp = true;
    private String[] helpTexts = new String[6];
    public boolean pause = false;
    private int NO_SCREEN = -1;
    private int leftSoftKey = NO_SCREEN;
    private int rightSoftKey = NO_SCREEN;
    private int currentEntity = 0;
    protected static final int SKILL_COUNT = 7;
    /**
     * Text table read by fixed index throughout the class.
     */
    protected static String[] strings = new String[107];

    private void drawScreen_1(Graphics paramGraphics)
    {
      int i2 = 0; int i3 = 0; int i4 = 0;
      clearScreen(paramGraphics);
      paramGraphics.setColor(99, 140, 128);
      paramGraphics.fillRect(25, 55, 50, 100);
      paramGraphics.fillRect(75, 55, 65, 100);
      paramGraphics.setColor(19, 118, 26);
      paramGraphics.drawRoundRect(25, 55, 115, 100, 5, 5);

      // Centres a block of height 25 + (lineHeight+9)*3 + 42 in the 189-pixel area, then shifts it
      // down 25. With lineHeight 14 this gives (189 - 136) / 2 + 25 = 51.
      this.panelY = (189 - (25 + (this.lineHeight + 9) * 3 + 42)) / 2 + 25;
      if (this.menuState != 18)
        i2 = Font.getFont(0, 0, 8).stringWidth(strings[2]) + 40;
      else
        i2 = Font.getFont(0, 0, 8).stringWidth(strings[37]) + 40;
      // For gameType above 1 the row labels move 7 pixels left.
      if (this.gameType > 1) i4 = 7;
      int i5 = 21; int i6 = 164;
      this.rowHeight = this.lineHeight + 5 + 5;

      paramGraphics.setColor(100, 255, 30);
      paramGraphics.drawString(strings[39], 10 - i4 + i5, this.panelY + 3 + this.offsetY, 20);

      paramGraphics.drawString(strings[40], 10 - i4 + i5, this.panelY + this.rowHeight + 3 + this.offsetY, 20);

      paramGraphics.drawString(strings[42], 10 - i4 + i5, this.panelY + this.rowHeight * 2 + 3 + this.offsetY, 20);

      paramGraphics.drawString(strings[43], 12 - i4 + i5, this.panelY + this.rowHeight * 3 + 1 + this.offsetY, 20);

      paramGraphics.drawString(strings[44], 12 - i4 + i5, this.panelY + this.rowHeight * 4 + 1 + this.offsetY, 20);

      // A two-digit split, so stats[0] displays correctly only within 0..99.
      this.digits[9] = (this.stats[0] / 10);
      this.digits[10] = (this.stats[0] % 10);
      for (i3 = 0; i3 < 2; i3++)
        drawDigit(paramGraphics, 92 + i3 * 5 + i5, this.panelY + 4, this.digits[(9 + i3)], 1);

      // The leading digit uses /1000 without %10, so values of 10000 or more give a leading value
      // above 9. For example, 1234 splits into 1, 2, 3, 4.
      this.digits[9] = (this.stats[1] / 1000);
      this.digits[10] = (this.stats[1] / 100 % 10);
      this.digits[11] = (this.stats[1] / 10 % 10);
      this.digits[12] = (this.stats[1] % 10);
      for (i3 = 0; i3 < 4; i3++)
        drawDigit(paramGraphics, 66 + i3 * 5 + i5, this.panelY + 4 + this.rowHeight, this.digits[(9 + i3)], 1);

      this.digits[9] = (this.stats[2] / 1000);
      this.digits[10] = (this.stats[2] / 100 % 10);
      this.digits[11] = (this.stats[2] / 10 % 10);
      this.digits[12] = (this.stats[2] % 10);
      for (i3 = 0; i3 < 4; i3++)
        drawDigit(paramGraphics, 92 + i3 * 5 + i5, this.panelY + 4 + this.rowHeight, this.digits[(9 + i3)], 1);

      drawImageRegion(paramGraphics, this.img[1], 87 + i5, this.panelY + 5 + this.rowHeight, 57, 53, 5, 5);
      this.digits[9] = (this.comboCount / 100);
      this.digits[10] = (this.comboCount / 10 % 10);
      this.digits[11] = (this.comboCount % 10);
      for (i3 = 3; i3 < 12; i3++)
        drawDigit(paramGraphics, 27 + i3 * 7 + 2 + i5, this.panelY + this.rowHeight * 2 + 5, this.scoreDigits[i3], 2);

      this.digits[9] = (this.records[0] / 1000);
      this.digits[10] = (this.records[0] / 100 % 10);
      this.digits[11] = (this.records[0] / 10 % 10);
      this.digits[12] = (this.records[0] % 10);
      for (i3 = 0; i3 < 4; i3++)
        drawDigit(paramGraphics, 66 + i3 * 5 + i5, this.panelY + this.rowHeight * 3 + 2, this.digits[(9 + i3)], 1);

      this.digits[9] = (this.playerStats[0] / 1000);
      this.digits[10] = (this.playerStats[0] / 100 % 10);
      this.digits[11] = (this.playerStats[0] / 10 % 10);
      this.digits[12] = (this.playerStats[0] % 10);
      for (i3 = 0; i3 < 4; i3++)
        drawDigit(paramGraphics, 92 + i3 * 5 + i5, this.panelY + this.rowHeight * 3 + 2, this.digits[(9 + i3)], 1);
      drawImageRegion(paramGraphics, this.img[1], 87 + i5, this.panelY + this.rowHeight * 3 + 3, 57, 53, 5, 5);
      this.digits[9] = (this.playerStats[1] / 1000);
      this.digits[10] = (this.playerStats[1] / 100 % 10);
      this.digits[11] = (this.playerStats[1] / 10 % 10);
      this.digits[12] = (this.playerStats[1] % 10);
      for (i3 = 0; i3 < 4; i3++)
        drawDigit(paramGraphics, 66 + i3 * 5 + i5, this.panelY + this.rowHeight * 4 + 3, this.digits[(9 + i3)], 1);

      this.digits[9] = (this.playerStats[2] / 1000);
      this.digits[10] = (this.playerStats[2] / 100 % 10);
      this.digits[11] = (this.playerStats[2] / 10 % 10);
      this.digits[12] = (this.playerStats[2] % 10);
      for (i3 = 0; i3 < 4; i3++)
        drawDigit(paramGraphics, 92 + i3 * 5 + i5, this.panelY + this.rowHeight * 4 + 3, this.digits[(9 + i3)], 1);
      drawImageRegion(paramGraphics, this.img[1], 87 + i5, this.panelY + this.rowHeight * 4 + 3, 57, 53, 5, 5);

      // Scales the value to 8 parts of 300, then by 6/7 with truncation. For example, 300 becomes
      // 8, then 6.
      this.digits[9] = (this.records[0] * 8 / 300);
      this.digits[10] = (this.playerStats[0] * 8 / 300 + 2);

      this.digits[9] = (this.digits[9] * 1000 * 6 / 7 / 1000);
      this.digits[10] = (this.digits[10] * 1000 * 6 / 7 / 1000);
      paramGraphics.setColor(146, 0, 0);
      if (this.digits[9] > 0)
        paramGraphics.setColor(255, 36, 85);

      this.digits[9] = (this.playerStats[1] * 8 / 300);
      this.digits[10] = (this.playerStats[2] * 8 / 300 + 2);
      this.digits[9] = (this.digits[9] * 1000 * 6 / 7 / 1000);
      this.digits[10] = (this.digits[10] * 1000 * 6 / 7 / 1000);
      paramGraphics.setColor(146, 0, 0);
      if (this.digits[9] > 0)
        paramGraphics.setColor(255, 36, 85);
    }

    /**招式名称和按键组合*/
    private void drawScreen_2(Graphics paramGraphics)
    {
      String str2 = "";
      String str3 = "";
      switch (this.moveIndex)
      {
      case 0:
        str2 = strings[21];
        str3 = new StringBuffer().append("1").append(strings[48]).append("3").toString();
        break;
      case 1:
        str2 = strings[22];
        str3 = new StringBuffer().append(strings[45]).append("+").append(strings[45]).append("+").append(strings[47]).toString();
        break;
      case 2:
        str2 = strings[23];
        str3 = new StringBuffer().append(strings[45]).append("+<-(4)+").append(strings[45]).toString();
        break;
      case 3:
        str2 = strings[24];
        str3 = new StringBuffer()
          .append(strings[45])
          .append("+<-(4)+")
          .append(strings[46])
          .append("+")
          .append(strings[46])
          .toString();
        break;
      case 4:
        str2 = strings[25];
        // The arrow direction follows facing[0]. A value of 1 shows the right-pointing sequence.
        if (this.facing[0] == 1)
          str3 = new StringBuffer()
            .append("->(6)+->(6)+")
            .append(strings[45])
            .toString();
        else {
          str3 = new StringBuffer()
            .append("<-(4)+<-(4)+")
            .append(strings[45])
            .toString();
        }
        break;
      case 5:
        str2 = strings[26];
        str3 = new StringBuffer()
          .append(strings[45])
          .append("+")
          .append(strings[45])
          .append("+")
          .append(strings[46])
          .toString();
      }

      clearScreen(paramGraphics);
      this.panelY = 54;
      int i2 = this.lineHeight + 6 - 1;

      // The -28 x offsets cancel this translation, so the panel spans the full 176-pixel width.
      // The translate(-28, 0) below must stay paired with it.
      paramGraphics.translate(28, 0);

      paramGraphics.setFont(Font.getFont(0, 0, 8));
      paramGraphics.setColor(40, 72, 36);
      paramGraphics.fillRect(-28, this.panelY + 1, 176, 63);

      paramGraphics.setColor(146, 146, 171);
      paramGraphics.drawRect(-28, this.panelY + 1, 176, 63);
      paramGraphics.translate(-28, 0);

      paramGraphics.setColor(16777215);

      paramGraphics.drawString(str2, 88, this.panelY - 17 + 3 + this.offsetY, 17);

      paramGraphics.setColor(5627146);
      int i3 = Font.getFont(0, 0, 8).stringWidth(str3);
      // 文字过长时横向滚动显示
      int i4 = this.frameCount % (i3 + 10);
      // Only text wider than 108 pixels scrolls inside the 102-pixel clip. Shorter text is centred
      // on x 88 (anchor 17 is TOP|HCENTER).
      if (i3 > 108) {
        paramGraphics.setClip(38, this.panelY + 67 + 9 + this.offsetY, 102, 26);
        paramGraphics.drawString(str3, 38 - i4, this.panelY + 67 + 9 + this.offsetY, 20);

        paramGraphics.drawString(str3, 38 + (i3 + 10) - i4, this.panelY + 67 + 9 + this.offsetY, 20);

        paramGraphics.setClip(0, 0, 176, 189);
      } else {
        paramGraphics.drawString(str3, 88, this.panelY + 67 + 9 + this.offsetY, 17);
      }

      paintEntities(paramGraphics);
    }

    /**技能等级界面*/
    private void drawScreen_3(Graphics paramGraphics)
    {
      String str = "";

      clearScreen(paramGraphics);
      this.panelY = 49;

      paramGraphics.translate(28, 0);

      paramGraphics.setColor(40, 72, 36);
      paramGraphics.fillRect(-28, this.panelY + 1, 176, 63);

      paramGraphics.setColor(146, 146, 171);
      paramGraphics.drawRect(-28, this.panelY + 1, 176, 63);

      paramGraphics.setColor(146, 146, 171);
      paramGraphics.fillRect(-28, this.panelY + 67, 176, 31);

      paramGraphics.setColor(36, 73, 0);
      paramGraphics.drawString("\u7b49\u7ea7", 5, this.panelY + 67 + 19 - 5, 0);

      // Ten empty pips are drawn first. Filled pips are then drawn over them up to the level, so
      // levels above 10 spill past the row.
      for (int i2 = 0; i2 < 10; i2++) {
        paramGraphics.fillArc(26 + i2 * 5, this.panelY + 67 + 19, 5, 5, 360, 360);
      }

      paramGraphics.setColor(65280);
      for (int i2 = 0; i2 < this.levels[LEVEL_SLOT[this.skillIndex]]; i2++) {
        paramGraphics.fillArc(26 + i2 * 5, this.panelY + 67 + 19, 5, 5, 360, 360);
      }
      paramGraphics.setColor(146, 0, 0);
      paramGraphics.fillRect(83, this.panelY + 67 + 19, 14, 7);

      paramGraphics.setColor(5627146);
      paramGraphics.drawLine(83, this.panelY + 67 + 22, 85, this.panelY + 67 + 22);

      paramGraphics.drawLine(84, this.panelY + 67 + 21, 84, this.panelY + 67 + 21 + 2);

      if (this.skillIndex < 5) {
        // Reads costs[3..7] for skills 0..4. Only the hundreds and tens digits are drawn, so 250
        // shows as "25".
        drawDigit(paramGraphics, 86, this.panelY + 67 + 20, this.costs[(3 + this.skillIndex)] / 100, 0);

        drawDigit(paramGraphics, 91, this.panelY + 67 + 20, this.costs[(3 + this.skillIndex)] / 10 % 10, 0);
      }
      else
      {
        // Only reached for skillIndex 5 and 6, so this reads levels[1] or levels[2] as two digits,
        // 0..99.
        drawDigit(paramGraphics, 86, this.panelY + 67 + 20, this.levels[(this.skillIndex - 4)] / 10, 0);

        drawDigit(paramGraphics, 91, this.panelY + 67 + 20, this.levels[(this.skillIndex - 4)] % 10, 0);
      }

      paramGraphics.translate(-28, 0);
      paramGraphics.setColor(16777215);

      paramGraphics.drawString(new StringBuffer().append(strings[52]).append(this.stats[3] / 10).append("").append(this.stats[3] % 10).toString(), 68, this.panelY + 67 + 5 + this.offsetY, 0);

      paramGraphics.setColor(5627146);
      switch (this.skillIndex)
      {
      case 0:
        str = strings[22];
        paramGraphics.drawString(str, 82, this.panelY - 17, 17);
        // Painting also records the selected skill's code in skillCodes[0]. The entries at 5 and 6
        // record 0.
        this.skillCodes[0] = 13;
        break;
      case 1:
        str = strings[23];
        paramGraphics.drawString(str, 82, this.panelY - 17, 17);
        this.skillCodes[0] = 11;
        break;
      case 2:
        str = strings[24];
        paramGraphics.drawString(str, 82, this.panelY - 17, 17);
        this.skillCodes[0] = 15;
        break;
      case 3:
        str = strings[25];
        paramGraphics.drawString(str, 82, this.panelY - 17, 17);
        this.skillCodes[0] = 12;
        break;
      case 4:
        str = strings[26];
        paramGraphics.drawString(str, 82, this.panelY - 17, 17);
        this.skillCodes[0] = 18;
        break;
      case 5:
        // A level of 10 or more switches to the alternative name.
        if (this.levels[LEVEL_SLOT[this.skillIndex]] > 9)
          paramGraphics.drawString(strings[30], 82, this.panelY - 17, 17);
        else {
          paramGraphics.drawString(strings[27], 82, this.panelY - 17, 17);
        }
        this.skillCodes[0] = 0;
        break;
      case 6:
        if (this.levels[LEVEL_SLOT[this.skillIndex]] > 9)
          paramGraphics.drawString(strings[31], 82, this.panelY - 17, 17);
        else
          paramGraphics.drawString(strings[28], 82, this.panelY - 17, 17);
        this.skillCodes[0] = 0;
      }

      paintEntities(paramGraphics);
    }

    /**帮助界面, 第0页为按键说明, 其余页为帮助文字*/
    private void drawScreen_4(Graphics paramGraphics)
    {
      int i3 = 11;
      clearScreen(paramGraphics);

      paramGraphics.setColor(5627146);
      paramGraphics.drawString("\u5e2e      \u52a9", 60, 5, 0);

      if (this.helpPage == 0) {
        // Game types 1..4 split the key help across more lines, and type 4 splits it further
        // still.
        if ((this.gameType != 1) && (this.gameType != 2) && (this.gameType != 3) && (this.gameType != 4))
        {
          paramGraphics.drawString(new StringBuffer().append(strings[59]).append(strings[60]).toString(), 2, 35 + this.offsetY, 20);

          paramGraphics.drawString(new StringBuffer().append(strings[61]).append(strings[62]).toString(), 2, 35 + (this.lineHeight + 2) + this.offsetY, 20);

          for (int i2 = 0; i2 < 3; i2++) {
            paramGraphics.drawString(strings[(63 + i2)], 2, 35 + (this.lineHeight + 2) * (2 + i2) + this.offsetY, 20);
          }

          paramGraphics.drawString(new StringBuffer().append(strings[66]).append(strings[67]).toString(), 2, 35 + (this.lineHeight + 2) * 6 + this.offsetY, 20);

          paramGraphics.drawString(strings[68], 2, 35 + (this.lineHeight + 2) * 7 + this.offsetY, 20);
        }
        else
        {
          paramGraphics.drawString(strings[59], 2, 35 + this.offsetY, 20);

          paramGraphics.drawString(strings[60], 2, 35 + this.offsetY + (this.lineHeight + 2), 20);

          paramGraphics.drawString(new StringBuffer().append(strings[61]).append(strings[62]).toString(), 2, 35 + (this.lineHeight + 2) + this.offsetY + (this.lineHeight + 2), 20);

          for (int i2 = 0; i2 < 3; i2++) {
            paramGraphics.drawString(strings[(63 + i2)], 2, 35 + (this.lineHeight + 2) * (3 + i2) + this.offsetY, 20);
          }

          if (this.gameType == 4) {
            paramGraphics.drawString(strings[66], 2, 35 + (this.lineHeight + 2) * 7 + this.offsetY, 20);

            paramGraphics.drawString(strings[67], 2, 35 + (this.lineHeight + 2) * 8 + this.offsetY, 20);

            paramGraphics.drawString(strings[68], 2, 35 + (this.lineHeight + 2) * 9 + this.offsetY, 20);
          }
          else
          {
            paramGraphics.drawString(new StringBuffer().append(strings[66]).append(strings[67]).toString(), 2, 35 + (this.lineHeight + 2) * 7 + this.offsetY, 20);

            paramGraphics.drawString(strings[68], 2, 35 + (this.lineHeight + 2) * 8 + this.offsetY, 20);
          }
        }
      } else {
        // 翻页箭头闪烁
        if (this.frameCount % 6 > 3) {
          if (this.helpPage > 0)
            drawImageRegion(paramGraphics, this.img[1], 10, 5, 43, 47, 5, 5);

          if (this.helpPage < this.maxHelpPage)
            drawImageRegion(paramGraphics, this.img[1], 156, 5, 59, 47, 5, 5);
        }

        // 帮助文字以 "&" 分行
        int i4 = -1;

        // Each text page draws exactly i3 (11) lines.
        for (int i6 = 0; i6 < i3; ) {
          // Page 1 reads helpTexts[0], so helpPage must stay within 1..6 in this branch.
          String str = this.helpTexts[(this.helpPage - 1)];
          i4++;
          // The start index is read before the assignment stores the next "&" position in i4, so
          // each line runs up to its "&". The i4++ above then skips that "&". A page with fewer
          // than 11 "&"-terminated segments makes indexOf return -1, and substring then throws.
          paramGraphics.drawString(str.substring(i4, i4 = this.helpTexts[(this.helpPage - 1)].indexOf("&", i4)), 4, 25 + i6 * (this.lineHeight + 2) + 10, 20);

          i6++;
        }
      }

      // Page 0 can only move forward, so it shows just the right arrow.
      if ((this.frameCount % 6 > 3) && (this.helpPage == 0))
        drawImageRegion(paramGraphics, this.img[1], 156, 5, 59, 47, 5, 5);
    }

    /**
     * Draws a black box with straight edges inset 3 pixels at each end, leaving room for the four
     * 4x4 corner cells from img[1]. Widths or heights under 8 make the edges cross.
     */
    private void drawFrame(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4)
    {
      paramGraphics.setColor(0);
      paramGraphics.fillRect(paramInt1 + 1, paramInt2 + 1, paramInt3 - 2, paramInt4 - 1);

      paramGraphics.setColor(146, 146, 171);
      paramGraphics.drawLine(paramInt1 + 3, paramInt2, paramInt1 + paramInt3 - 4, paramInt2);

      paramGraphics.drawLine(paramInt1 + 3, paramInt2 + paramInt4, paramInt1 + paramInt3 - 4, paramInt2 + paramInt4);

      paramGraphics.drawLine(paramInt1, paramInt2 + 3, paramInt1, paramInt2 + paramInt4 - 3);

      paramGraphics.drawLine(paramInt1 + paramInt3 - 1, paramInt2 + 3, paramInt1 + paramInt3 - 1, paramInt2 + paramInt4 - 3);

      drawImageRegion(paramGraphics, this.img[1], paramInt1, paramInt2, 43, 79, 4, 4);

      drawImageRegion(paramGraphics, this.img[1], paramInt1 + paramInt3 - 4, paramInt2, 47, 79, 4, 4);

      drawImageRegion(paramGraphics, this.img[1], paramInt1, paramInt2 + paramInt4 - 3, 43, 83, 4, 4);

      drawImageRegion(paramGraphics, this.img[1], paramInt1 + paramInt3 - 4, paramInt2 + paramInt4 - 3, 47, 83, 4, 4);
    }

    /**
     * A value of NO_SCREEN (-1) leaves that soft key without a label.
     */
    private void setKeys(int paramInt1, int paramInt2)
    {
      this.leftSoftKey = this.NO_SCREEN;
      this.rightSoftKey = this.NO_SCREEN;
      if (paramInt1 != this.NO_SCREEN) this.leftSoftKey = paramInt1;
      if (paramInt2 != this.NO_SCREEN) this.rightSoftKey = paramInt2;
    }

    private void drawKeyLabels(Graphics paramGraphics)
    {
      paramGraphics.setColor(5083448);
      // The soft-key bar lies below y 189, outside the clip every other drawing uses. The clip is
      // restored at the end.
      paramGraphics.setClip(0, 189, 176, this.lineHeight * 2);

      paramGraphics.fillRect(0, 189, 176, this.lineHeight * 2);

      paramGraphics.setColor(16777215);
      // Labels use the medium system font, not the small one used elsewhere.
      paramGraphics.setFont(Font.getFont(0, 0, 0));
      if (this.leftSoftKey != this.NO_SCREEN) {
        switch (this.leftSoftKey) {
        case 0:
          paramGraphics.drawString(strings[8], 2, 192, 20);

          break;
        case 1:
          paramGraphics.drawString(strings[9], 2, 192, 20);

          break;
        case 2:
          paramGraphics.drawString(strings[6], 2, 192, 20);

          break;
        case 3:
          paramGraphics.drawString(strings[12], 2, 192, 20);

          break;
        case 4:
          paramGraphics.drawString(strings[10], 2, 192, 20);

          break;
        case 5:
          paramGraphics.drawString(strings[11], 2, 192, 20);

          break;
        case 6:
          paramGraphics.drawString(strings[13], 2, 192, 20);

          break;
        case 7:
          paramGraphics.drawString(strings[14], 2, 192, 20);

          break;
        case 8:
          paramGraphics.drawString(strings[15], 2, 192, 20);

          break;
        case 9:
          paramGraphics.drawString(strings[16], 2, 192, 20);
        }

      }

      // Codes 1 and 6 draw no right-side label.
      if (this.rightSoftKey != this.NO_SCREEN)
        switch (this.rightSoftKey) {
        case 0:
          paramGraphics.drawString(strings[8], 174, 192, 24);

          break;
        case 2:
          paramGraphics.drawString(strings[6], 174, 192, 24);

          break;
        case 3:
          paramGraphics.drawString(strings[12], 174, 192, 24);

          break;
        case 4:
          paramGraphics.drawString(strings[10], 174, 192, 24);

          break;
        case 5:
          paramGraphics.drawString(strings[11], 174, 192, 24);

          break;
        case 7:
          paramGraphics.drawString(strings[14], 174, 192, 24);

          break;
        case 8:
          paramGraphics.drawString(strings[15], 174, 192, 24);

          break;
        case 9:
          paramGraphics.drawString(strings[16], 174, 192, 24);
        case 1:
        case 6:
        }

      paramGraphics.setClip(0, 0, 176, 189);
    }

    /**
     * Clips to the destination rectangle and shifts the whole image so that source point (srcX,
     * srcY) lands on (x, y), which draws one cell of a sprite sheet. A negative w or h means the
     * full image size. The clip is always reset to the 176x189 play area afterwards, so any clip
     * set before this call is lost.
     */
    private void drawImageRegion(Graphics g, Image img, int x, int y, int srcX, int srcY, int w, int h) {
      if (w < 0) {
        w = img.getWidth();
      }
      if (h < 0) {
        h = img.getHeight();
      }
      g.setClip(x, y, w, h);
      g.drawImage(img, x - srcX, y - srcY, 20);
      g.setClip(0, 0, 176, 189);
    }

    private void clearScreen(Graphics g) {
      g.setColor(0);
      // Stages 200 and 0 also clear the 20-pixel strip below the play area.
      if ((this.stage == 200) || (this.stage == 0)) {
        g.fillRect(0, 189, 176, 20);
      }
      g.fillRect(0, 0, 176, 189);
      g.setFont(Font.getFont(0, 0, 8));
    }

    private void drawDigit(Graphics g, int x, int y, int digit, int len) {
      // Digit cells on img[1] are 6 pixels wide, and len picks the row at len*7+27. The height is
      // 7 - len/2 in integer maths, so len 0 or 1 gives 7 and len 2 gives 6. For example, digit 3
      // with len 1 reads a 6x7 cell at (18, 34).
      drawImageRegion(g, this.img[1], x, y, digit * 6, len * 7 + 27, 6, 7 - len / 2);
    }

    /**
     * The test is strictly open: center 50 with range 10 accepts 41..59. When gameState is 8 and
     * the current entity is activeSlots[0], the range doubles, so it accepts 31..69.
     */
    private boolean inRange(int center, int value, int range) {
      if ((this.gameState == 8) && 
        (this.currentEntity == this.activeSlots[0])) {
        range *= 2;
      }

      if ((center - range < value) && (value < center + range)) return true;
      return false;
    }

    /**
     * t is a percentage. The product is taken before the division, so precision is kept, and the
     * result truncates toward zero. For example, a=10, b=30, t=50 gives 20.
     */
    private int lerp(int a, int b, int t) {
      return a + (b - a) * t / 100;
    }
  }
