/*
 * Renders every screen of the game onto a MIDP Graphics: intro and splash animations, menus, the
 * name-entry keypad, local and online high-score tables, the scoring breakdown and the play-field
 * overlay. Sprite frames, animations, fonts and text lookup are delegated to the GameCanvas held
 * in game. Each animated element is advanced by game.frameDelta on every call that draws it, and
 * moving sprites add per-call offsets to position fields, so how often a method runs sets both
 * speed and position. Text screens go through drawWrappedText, which wraps a text entry to a pixel
 * width and pages it with the shared scrollOffset field. readWriteScores and readWriteProgress
 * serialise fields through BaseCanvas's shared buffers in fixed orders that the read and write
 * branches must mirror.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen {

    /**
     * Loads every font sprite set and the background image up front, because nearly every screen
     * draws text and drawFullBackground. The other sprite arrays, such as uiSprites, panelSprites
     * and dialogSprites, are public fields that this constructor leaves null.
     */
    public GameScreen(GameCanvas game) {
        this.game = game;
        scoreFont = ImageLoader.loadSprites(2053);
        timerFont = ImageLoader.loadSprites(2056);
        cursorFont = ImageLoader.loadSprites(2049);
        titleFont = ImageLoader.loadSprites(2051);
        smallFont = ImageLoader.loadSprites(2054);
        menuFont = ImageLoader.loadSprites(2055);
        backgroundImage = ImageLoader.getImage(8192);
        alertFont = ImageLoader.loadSprites(2052);
        highlightFont = ImageLoader.loadSprites(2050);
    }

    // ----------------------------------------------------------------
    // RENDER METHODS
    public void drawIntro(Graphics g) {
        // The intro background is fetched once, on the first call made while game.difficulty is 1,
        // and later calls reuse the cached image.
        if (introBackground == null && game.difficulty == 1) {
            introBackground = ImageLoader.getImage(1045);
        }
        g.drawImage(introBackground, 0, 0, 20);
        game.drawFrame(g, backdropSprites, 19456, 5, 0, 640, 0);
        game.updateAnimation(201, game.frameDelta);
        game.drawAnimation(g, backdropSprites, 201, 108, 563, 0);
        // Animation 217 starts only after animation 216 reaches time 2, and 216 only advances once
        // introPhase is 1, so the layers play in the order 201, 216, 217. The position of 217 is a
        // running sum of per-call offsets starting from (0, 640).
        if (game.getAnimationTime(216) >= 2) {
            game.updateAnimation(217, game.frameDelta);
            hintOffsetX += game.getAnimationDx(0);
            hintOffsetY += game.getAnimationDy(0);
            game.drawAnimation(g, backdropSprites, 217, hintOffsetX, hintOffsetY, 0);
        }
        // introPhase is a one-way latch: once animation 201 reaches 500 it becomes 1 and this
        // block never runs again. In difficulty 1 the same moment also restarts animation 201.
        if (introPhase == 0 && game.getAnimationTime(201) >= 500) {
            introPhase = 1;
            if (game.difficulty == 1) {
                game.setAnimation(201, 19456, 3);
            }
        }
        if (introPhase == 1) {
            game.updateAnimation(216, game.frameDelta);
            hintX += game.getAnimationDx(0);
            hintY += game.getAnimationDy(0);
            game.drawAnimation(g, backdropSprites, 216, hintX, hintY, 0);
        }
    }

    /**
     * Limits val to [min, max]. For example, clamp(30, 0, 25) is 25 and clamp(-1, 0, 25) is 0. If
     * min is greater than max, the first test wins for values below min.
     */
    public final int clamp(int val, int min, int max) {
        if (val < min) {
            return min;
        }
        if (val > max) {
            return max;
        }
        return val;
    }

    public void drawNameEntry(Graphics g) {
        drawFullBackground(g);
        // The prompt, the typed name and the two labelled buttons appear only when the screen is
        // idle: pendingDelay is exactly -1, there is no connection error and fetchTicks is -1.
        if (pendingDelay == -1 && !connectionError && fetchTicks == -1) {
            drawWrappedText(g, 32, 360, 2, 160, -1, 2);
            game.setFont(cursorFont);
            game.drawString(g, typedText.toUpperCase(), 140, 196, 20);
            game.updateAnimation(218, game.frameDelta);
            game.drawAnimation(g, uiSprites, 218, 180, 304, 0);
            game.setFont(titleFont);
            game.drawString(g, game.getText(34), 180, 257, 17);
            game.updateAnimation(224, game.frameDelta);
            game.drawAnimation(g, uiSprites, 224, 180, 370, 0);
            game.setFont(titleFont);
            game.drawString(g, game.getText(53), 180, 323, 17);
        }
        // A negative game.serverStatus shows a three-line network message while fetchTicks counts
        // up. Starting from -1, the message shows for 32 calls, through fetchTicks 30. After that,
        // fetchTicks, the error flag and serverStatus are reset, so the idle prompt returns.
        if (game.serverStatus < 0) {
            connectionError = true;
            if (fetchTicks <= 30 && connectionError) {
                game.setFont(alertFont);
                game.drawString(g, "Connection problem...", 180, 160, 17);
                game.drawString(g, "Please Check your network", 180, 180, 17);
                game.drawString(g, "settings and try Again", 180, 200, 17);
                fetchTicks++;
            } else {
                fetchTicks = -1;
                connectionError = false;
                game.serverStatus = 0;
            }
        }
        // Keeps the underscore cursor from sitting left of x 80 before the first width measurement
        // below.
        if (cursorX < 80) cursorX = 80;
        // letterSpacing is static, and drawWrappedText above has just set it to 20 or 25, so it is
        // forced back to 15 before the keypad loop uses it as its row step.
        letterSpacing = 15;
        // The keypad sprites and animation 20480 load on the first name-entry call and are kept
        // afterwards. Frame 0 is the keypad, and later frames of the same set are drawn at the
        // same position to mark a key.
        if (keypadSprites == null) {
            keypadSprites = ImageLoader.loadSprites(20481);
            game.loadAnimation(20480);
        }
        game.drawFrame(g, keypadSprites, 20480, 0, 0, 133, 0);
        int x = -5, y = 225, row = 0;
        int cursorChar;
        // The 30 iterations walk three rows. Columns 1-10 give row 0, indexes 0-9; columns 12-20
        // give row 1, indexes 0-8; columns 23-29 give row 2, indexes 0-6. Columns 11, 21, 22 and
        // 30 land on skipped positions, which leaves 26 keys, matching the non-negative entries of
        // letterTable.
        for (int col = 1; col <= 30; col++) {
            selectionIndex = -1;
            if (col <= 10) row = 0;
            else if (col >= 11 && col <= 20) row = 1;
            else if (col <= 30 && col >= 21) row = 2;

            if (col % 11 == 0) {
                y += letterSpacing;
                if (row == 2) x = 39; else x = 17;
            } else x += 30;

            // col % 11 - 1 is -1 only when col is 11 or 22. Those are mapped to index 9, which
            // rows 1 and 2 both skip.
            int letterIndex = col % 11 - 1;
            if (letterIndex < 0) letterIndex = 9;
            if (letterIndex == -1) continue;
            if (row == 1 && letterIndex == 9) continue;
            if (row == 2 && letterIndex >= 7) continue;

            // Highlight the key that is currently selected
            if (selectedKey == letterTable[row][letterIndex]) {
                // cursorChar numbers the keys 0-25 across rows (row 1 adds 10, row 2 adds 19), and
                // frame cursorChar + 1 is drawn, so frames 1 to 26 are used. For example,
                // selectedKey 18 sits at row 1, index 1, giving cursorChar 11 and frame 12.
                if (row == 0) cursorChar = letterIndex;
                else if (row == 1) cursorChar = letterIndex + 10 * row;
                else cursorChar = 1 + letterIndex + 9 * row;
                if (cursorChar <= 28) {
                    game.drawFrame(g, keypadSprites, 20480, cursorChar + 1, 0, 133, 0);
                }
            }
        }

        // Frame 27 marks the space key. It can be drawn only while pendingChar is -100, because
        // any other pending value clears pendingKey first.
        if (pendingChar != -100) pendingKey = -1;
        if (pendingKey == 1) {
            selectedKey = -1;
            game.drawFrame(g, keypadSprites, 20480, 27, 0, 133, 0);
        }
        g.setColor(9065495);
        // A pointer press commits the pending character: -100 appends a space, -1 and -101 append
        // nothing, and any other value is appended as a char code. pendingChar then returns to -1,
        // so one press adds at most one character.
        if (game.pointerDown) {
            if (pendingChar != -1 && pendingChar != -101) {
                if (pendingChar == -100) {
                    typedText += " ";
                } else {
                    typedText += (char) pendingChar;
                }
                pendingChar = -1;
            }
        }
        if (fetchTicks == -1 && pendingDelay < 0) {
            // The underscore shows while bit 9 of the millisecond clock is clear, so it blinks
            // every 512 ms.
            if ((System.currentTimeMillis() >> 9) % 2L == 0) {
                game.setFont(cursorFont);
                game.drawString(g, "_", cursorX - 12, 196, 20);
            }
            // cursorX follows the text width only while the name is shorter than 6 characters;
            // after that it keeps its last value.
            if (typedText.length() < 6) {
                cursorX = 155 + game.getStringWidth(typedText);
            }
        }
        // pendingDelay counts down once per call. While it is 0 or more, text 33 shows and
        // keyFeedback fires on each call; at -1 the idle prompt returns.
        if (pendingDelay >= 0) {
            pendingDelay--;
            drawWrappedText(g, 33, 360, 2, 160, -1, 2);
            keyFeedback();
        }
        // Key 21 or an earlier delete request selects the delete key: selectedKey is cleared,
        // frame 28 marks it, and pendingChar stays -101 until a pointer press removes a character.
        if (isKeyCode21Down() || pendingChar == -101) {
            selectedKey = -1;
            pendingChar = -101;
            game.drawFrame(g, keypadSprites, 20480, 28, 0, 133, 0);
        }
        // A delete trims one character, restarts the flash counters and recomputes cursorX. With
        // an empty name nothing changes and pendingChar stays -101, so the delete highlight
        // remains.
        if (game.pointerDown && pendingChar == -101) {
            if (typedText.length() > 0) {
                typedText = typedText.substring(0, typedText.length() - 1);
                flashTimer = 20;
                flashPhase = 0;
                flashStep = 0;
                keyFeedback();
                cursorX = 152 + game.getStringWidth(typedText);
                pendingChar = -1;
            }
        }
        // selectionIndex is set to -1 on every keypad iteration, so this clamp always leaves it at
        // 0 when the method returns.
        selectionIndex = clamp(selectionIndex, 0, 25);
    }

    public void drawPause(Graphics g) {
        drawFullBackground(g);
        game.drawFrame(g, uiSprites, 1025, 5, 180, 3, 0);
        drawHeading(g, 58);
        drawMenuButtons(g);
        drawWrappedText(g, 59, 360, 2, 265, -1, 2);
        if (game.bannerImage1 != null) {
            g.drawImage(game.bannerImage1, 30, 117, 20);
        }
    }

    /**
     * Fills the whole 360 by 640 screen with black before drawing the two dialog animations, so
     * nothing from the previous screen shows through.
     */
    public void drawLoading(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 360, 640);
        game.updateAnimation(207, game.frameDelta);
        game.drawAnimation(g, dialogSprites, 207, 130, 415, 0);
        game.updateAnimation(208, game.frameDelta);
        game.drawAnimation(g, dialogSprites, 208, 130, 280, 0);
    }

    /**
     * Several screens call this, and each call advances the same animation 220 by game.frameDelta.
     */
    public void drawBanner(Graphics g) {
        game.updateAnimation(220, game.frameDelta);
        game.drawAnimation(g, uiSprites, 220, 287, 52, 0);
    }

    /**
     * Anchor 17 is Graphics.HCENTER | Graphics.TOP, so the heading is centred on x 180, the middle
     * of the 360-pixel screen, with its top at y 10.
     */
    public void drawHeading(Graphics g, int headId) {
        game.setFont(titleFont);
        game.drawString(g, game.getText(headId), 180, 10, 17);
    }

    /**
     * Passes its arguments unchanged, in the same order, to game.fillBox.
     */
    public void drawBox(Graphics g, int id, int x, int y, int anchor, int h) {
        game.fillBox(g, id, x, y, anchor, h);
    }

    /**
     * Draws the game view, then the overlay panel in coordinates shifted 80 pixels down. The
     * closing translate(0, -80) is needed because a translation stays on the Graphics object for
     * everything drawn afterwards.
     */
    public void drawBoard(Graphics g) {
        game.drawGame(g);
        // Restarting animation 223 each time its time reaches 625 makes it loop.
        if (game.getAnimationTime(223) >= 625) {
            game.setAnimation(223, 26624, 1);
        }
        g.translate(0, 80);
        int footerX = 140;
        int footerY = 215;
        int panelX = 150;
        int panelY = 317;
        int cardX = 5;
        int cardY = 0;
        int panelW = 209;
        int panelH = 160;
        int panelS = 195;
        g.setColor(3368499);
        drawBox(g, 52, 195, 256, 160, 220);
        game.drawFrame(g, game.sprites, 26624, 0, 180, 280, 0);
        game.updateAnimation(223, game.frameDelta);
        game.drawAnimation(g, game.sprites, 223, 109, 209, 0);
        // The text entry chosen by selectedOption is wrapped to 150 pixels over at most 5 lines at
        // (140, 215) in the shifted space, and text 8 is centred below it.
        drawWrappedText(g, selectedOption, 150, 5, 215, 140, 3);
        drawWrappedText(g, 8, 260, 2, 317, -1, 3);
        g.translate(0, -80);
    }

    /**
     * Results screen: two frames at y 361, then texts 9 and 10, each wrapped to 120 pixels over up
     * to 10 lines, at x 101 and x 260.
     */
    public void drawResults(Graphics g) {
        drawFullBackground(g);
        game.drawFrame(g, uiSprites, 1025, 5, 180, 3, 0);
        drawHeading(g, 23);
        drawBanner(g);
        game.drawFrame(g, uiSprites, 1025, 0, 25, 361, 0);
        game.drawFrame(g, uiSprites, 1025, 1, 190, 361, 0);
        drawWrappedText(g, 9, 120, 10, 360, 101, 3);
        drawWrappedText(g, 10, 120, 10, 360, 260, 3);
    }

    public void drawBackdrop(Graphics g) {
        drawFullBackground(g);
        drawBanner(g);
    }

    public void drawCredits(Graphics g) {
        drawFullBackground(g);
        game.drawFrame(g, uiSprites, 1025, 5, 180, 3, 0);
        drawHeading(g, 35);
        drawBanner(g);
        drawWrappedText(g, 22, 360, 13, 150, -1, 2);
    }

    /**
     * Treats the table as sorted highest first. The first entry less than or equal to game.score
     * becomes the rank, lower entries shift down and the last entry is dropped. For example,
     * {500,400,300,200,100} with score 300 gives rank 2 and {500,400,300,300,200}, with the new
     * entry above the old 300. The table is then saved to record 9. A false result means the score
     * is below every entry and nothing changed.
     */
    public boolean recordScore() {
        byte rank = -1;
        for (byte i = 0; i < highScores.length; i++) {
            if (highScores[i] <= game.score) {
                rank = i;
                break;
            }
        }
        if (rank != -1) {
            for (int j = highScores.length - 1; j > rank; j--) {
                highScores[j] = highScores[j - 1];
                playerNames[j] = playerNames[j - 1];
            }
            highScores[rank] = game.score;
            playerNames[rank] = playerName;
            readWriteScores((byte) 1, 9);
            return true;
        }
        return false;
    }

    /**
     * Returns 1 and sets newScoreRank at the first entry strictly below the score, otherwise 0; a
     * zero score never qualifies. Because this test is strict and recordScore's is not, a score
     * equal to the fifth entry returns 0 here although recordScore would place it.
     */
    public final byte isNewHighScore() {
        if (game.score == 0) {
            return 0;
        }
        for (byte i = 0; i < 5; i++) {
            if (highScores[i] < game.score && game.score != 0) {
                newScoreRank = i;
                return 1;
            }
        }
        return 0;
    }

    /**
     * menuMode 2 draws this object's local table. menuMode 1 draws one page of five online entries
     * from game.playerNames, game.highScores and game.totalScores, with pageNumber selecting the
     * page.
     */
    public void drawHighScores(Graphics g) {
        drawFullBackground(g);
        game.drawFrame(g, uiSprites, 1025, 5, 180, 3, 0);
        drawHeading(g, 21);
        drawBanner(g);
        game.drawFrame(g, uiSprites, 1025, 6, 180, 402, 0);
        game.setFont(titleFont);
        if (menuMode == 2) {
            game.drawString(g, game.getText(49), 180, 410, 17);
        } else if (menuMode == 1) {
            game.drawString(g, game.getText(50), 180, 410, 17);
        }

        if (menuMode == 1) {
            // The previous-page arrow appears on every page after the first.
            if (pageNumber > 0) {
                game.drawFrame(g, uiSprites, 1025, 8, 6, 507, 0);
            }
            // The next-page arrow shows while entries remain beyond this page. With totalScores 12,
            // it shows on pages 0 and 1 (0<7, 5<7) but not on page 2 (10<7 fails).
            if (pageNumber * 5 < game.totalScores - 5) {
                game.drawFrame(g, uiSprites, 1025, 9, 239, 507, 0);
            }
        }

        game.setFont(titleFont);
        if (menuMode == 1) {
            // The online headers include a rank column and are hidden while game.serverStatus
            // reports an error.
            if (game.serverStatus >= 0) {
                game.drawString(g, game.getText(51), 25, 137, 20);
                game.drawString(g, game.getText(30), 118, 137, 20);
                game.drawString(g, game.getText(31), 236, 137, 20);
            }
        } else {
            game.drawString(g, game.getText(30), 40, 137, 20);
            game.drawString(g, game.getText(31), 216, 137, 20);
        }

        game.setFont(highlightFont);
        for (int i = 0; i < 5; i++) {
            if (menuMode == 1) {
                // While fetchTicks is below 30, no online rows are drawn. The first iteration
                // shows either the error or a fetching message and advances fetchTicks once per
                // call, and continue skips the rest; starting from -1, this lasts 31 calls.
                if (fetchTicks < 30) {
                    if (i == 0) {
                        if (game.serverStatus < 0) {
                            game.setFont(alertFont);
                            game.drawString(g, "Connection problem...", 180, 280, 17);
                            game.drawString(g, "Please Check your network", 180, 300, 17);
                            game.drawString(g, "settings and try Again", 180, 320, 17);
                        } else {
                            game.setFont(alertFont);
                            game.drawString(g, "Fetching Scores...", 180, 295, 17);
                        }
                        fetchTicks++;
                    }
                    continue;
                } else {
                    game.setFont(highlightFont);
                    // After the countdown, a still-failing status is cleared and the current page
                    // is requested again at offset pageNumber * 5. Setting fetchTicks to -1
                    // restarts the message countdown on the next call.
                    if (game.serverStatus < 0) {
                        game.serverStatus = 0;
                        fetchTicks = -1;
                        game.fetchScores(pageNumber * 5);
                    }
                }
            }
            // Rows are 35 pixels apart, starting at y 185 (145 + 40), so row 4 lands at y 325.
            if (menuMode == 2) {
                game.drawString(g, playerNames[i], 50, 145 + i * 35 + 40, 20);
                game.drawString(g, highScores[i] + "", 237, 145 + i * 35 + 40, 20);
            } else if (i + pageNumber * 5 <= game.totalScores - 1 && game.playerNames[i] != null && game.serverStatus >= 0) {
                game.drawString(g, (i + 1 + pageNumber * 5) + "", 35, 145 + i * 35 + 40, 20);
                game.drawString(g, game.playerNames[i], 125, 145 + i * 35 + 40, 20);
                game.drawString(g, game.highScores[i], 256, 145 + i * 35 + 40, 20);
            }
        }
        // The player's own rank (text 52 plus the trimmed game.rankText) appears only outside name
        // entry and only when rankText is not empty.
        if (menuMode == 1 && !game.enteringName && !game.rankText.equals("")) {
            game.setFont(alertFont);
            game.drawString(g, game.getText(52) + " " + game.rankText.trim(), 180, 365, 17);
        }
    }

    /**
     * Once animation 210 reaches 1450, game.waitingInput is set; this method never clears it.
     */
    public void drawProgress(Graphics g) {
        drawHeader(g);
        game.updateAnimation(210, game.frameDelta);
        game.drawAnimation(g, panelSprites, 210, 148, 451, 0);
        if (game.getAnimationTime(210) >= 1450) {
            game.waitingInput = true;
        }
    }

    /**
     * Follows the same pattern as drawProgress, with animation 211 and a threshold of 1490.
     */
    public void drawGoalReached(Graphics g) {
        drawHeader(g);
        game.updateAnimation(211, game.frameDelta);
        game.drawAnimation(g, panelSprites, 211, 104, 565, 0);
        if (game.getAnimationTime(211) >= 1490) {
            game.waitingInput = true;
        }
    }

    /**
     * drawNameEntry also advances animation 218, so its timing is shared through game.
     */
    public void drawMenuButtons(Graphics g) {
        game.updateAnimation(218, game.frameDelta);
        game.drawAnimation(g, uiSprites, 218, 180, 400, 0);
        game.updateAnimation(219, game.frameDelta);
        game.drawAnimation(g, uiSprites, 219, 180, 477, 0);
        game.setFont(titleFont);
        game.drawString(g, game.getText(19), 180, 355, 17);
        game.drawString(g, game.getText(20), 180, 432, 17);
    }

    /**
     * The options, help, leaderboard and about screens share one layout: background, title frame,
     * the two menu buttons and up to four lines of a text entry centred from about y 260. Only
     * help adds a heading (36). Help and about show game.bannerImage2, while leaderboard and pause
     * show bannerImage1.
     */
    public void drawOptions(Graphics g) {
        drawFullBackground(g);
        game.drawFrame(g, uiSprites, 1025, 5, 180, 3, 0);
        drawMenuButtons(g);
        drawWrappedText(g, 60, 360, 4, 265, -1, 2);
    }

    public void drawHelp(Graphics g) {
        drawFullBackground(g);
        game.drawFrame(g, uiSprites, 1025, 5, 180, 3, 0);
        drawHeading(g, 36);
        drawMenuButtons(g);
        drawWrappedText(g, 28, 360, 4, 255, -1, 2);
        if (game.bannerImage2 != null) {
            g.drawImage(game.bannerImage2, 30, 117, 20);
        }
    }

    public void drawLeaderboard(Graphics g) {
        drawFullBackground(g);
        game.drawFrame(g, uiSprites, 1025, 5, 180, 3, 0);
        drawMenuButtons(g);
        drawWrappedText(g, 42, 360, 4, 265, -1, 2);
        if (game.bannerImage1 != null) {
            g.drawImage(game.bannerImage1, 30, 117, 20);
        }
    }

    public void drawAbout(Graphics g) {
        drawFullBackground(g);
        game.drawFrame(g, uiSprites, 1025, 5, 180, 3, 0);
        drawMenuButtons(g);
        drawWrappedText(g, 29, 360, 4, 265, -1, 2);
        if (game.bannerImage2 != null) {
            g.drawImage(game.bannerImage2, 30, 117, 20);
        }
    }

    /**
     * drawHeader advances the same animation ids 203 and 204 with panelSprites. Here they are
     * drawn with hudSprites, and their timing is shared through game.
     */
    public void drawHud(Graphics g) {
        drawFullBackground(g);
        game.drawFrame(g, uiSprites, 1025, 5, 180, 3, 0);
        drawHeading(g, 12);
        game.updateAnimation(203, game.frameDelta);
        game.drawAnimation(g, hudSprites, 203, 2, 432, 0);
        game.updateAnimation(204, game.frameDelta);
        game.drawAnimation(g, hudSprites, 204, 179, 432, 0);
        game.updateAnimation(221, game.frameDelta);
        game.drawAnimation(g, hudSprites, 221, 34, 191, 0);
        game.updateAnimation(222, game.frameDelta);
        game.drawAnimation(g, hudSprites, 222, 214, 191, 0);
        game.updateAnimation(4, game.frameDelta);
        game.drawAnimation(g, hudSprites, 4, 62, 528, 0);
        drawBanner(g);
    }

    // ----------------------------------------------------------------
    // SPLASH SCREEN RENDERING
    public void drawSplash(Graphics g) {
        // Full-screen background
        g.drawImage(frontImage, 0, 0, 20);

        // Layers from game.spriteSets[5]: a static frame and three animations advanced on every
        // call, then animation 213 once 212 reaches 1900, then 214 once 213 reaches 425, so the
        // splash elements appear one after another.
        game.drawFrame(g, game.spriteSets[5], 5120, 4, 0, 640, 0);

        game.updateAnimation(205, game.frameDelta);
        game.drawAnimation(g, game.spriteSets[5], 205, 21, 272, 0);

        game.updateAnimation(206, game.frameDelta);
        game.drawAnimation(g, game.spriteSets[5], 206, 303, 303, 0);

        game.updateAnimation(212, game.frameDelta);
        game.drawAnimation(g, game.spriteSets[5], 212, 0, 640, 0);
        // frontX and frontY start at (39, 540) and accumulate per-call offsets.
        if (game.getAnimationTime(212) >= 1900) {
            game.updateAnimation(213, game.frameDelta);
            frontX += game.getAnimationDx(0);
            frontY += game.getAnimationDy(0);
            game.drawAnimation(g, game.spriteSets[5], 213, frontX, frontY, 0);
        }

        // Animation 213 only advances inside the block above, so 214 cannot start until that block
        // has run long enough. 214 moves from (0, 640).
        if (game.getAnimationTime(213) >= 425) {
            game.updateAnimation(214, game.frameDelta);
            detailX += game.getAnimationDx(0);
            detailY += game.getAnimationDy(0);
            game.drawAnimation(g, game.spriteSets[5], 214, detailX, detailY, 0);
        }
    }

    // Scoring breakdown: bonus, time bonus, attempt multiplier, play time and final score.
    public void drawDetails(Graphics g) {
        int y = 190;
        int step = 35;
        drawFullBackground(g);
        game.drawFrame(g, uiSprites, 1025, 5, 180, 3, 0);
        drawHeading(g, 25);
        game.setFont(cursorFont);
        game.drawString(g, game.getText(37) + " " + game.bonusPoints, 180, 190, 17);
        game.drawString(g, game.getText(38) + " " + game.timeBonus, 180, 225, 17);
        // The attempt count is followed by the literal text x-100.
        game.drawString(g, game.getText(39) + " " + game.attemptCount + "x-100", 180, 260, 17);
        String h = hours + "";
        String m = minutes + "";
        String s = seconds + "";
        // Each time part is zero-padded to two digits, so 1 h 5 min 9 s prints 01:05:09. A value
        // of 100 or more prints three digits.
        if (hours < 10) h = "0" + hours;
        if (minutes < 10) m = "0" + minutes;
        if (seconds < 10) s = "0" + seconds;
        game.drawString(g, game.getText(40) + " " + h + ":" + m + ":" + s, 180, 295, 17);
        game.drawString(g, game.getText(41) + " " + game.score, 180, 330, 17);
        game.setFont(titleFont);
        game.drawString(g, game.getText(8), 180, 400, 17);
    }

    // ----------------------------------------------------------------
    // Plays the intro animation and switches to screen state 18 once it has finished.
    public void drawFadeOut(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 360, 640);
        game.updateAnimation(200, game.frameDelta);
        game.drawAnimation(g, introSprites, 200, 0, 0, 0);
        if (game.getAnimationTime(200) >= 3600) {
            // Besides the state change, the transition timer restarts at 0 and game.refreshButtons
            // runs.
            screenState = 18;
            transitionTimer = 0;
            game.refreshButtons();
            // Dropping the reference lets the intro frames be garbage-collected once the state has
            // changed.
            introSprites = null;
        }
    }

    // ----------------------------------------------------------------
    // drawHeader(Graphics g)
    // Renders the header bar with its images and animated panel sprites.
    public void drawHeader(Graphics g) {
        // All three header images load together on the first call, keyed only on headerImage.
        if (headerImage == null) {
            headerImage = ImageLoader.getImage(1034);
            footerImage = ImageLoader.getImage(1044);
            sideImage = ImageLoader.getImage(1037);
        }
        // The top 80 pixels get a solid colour, and the header image is drawn directly below them
        // from y 80.
        g.setColor(12974335);
        g.fillRect(0, 0, 360, 80);
        g.drawImage(headerImage, 0, 80, 20);
        g.drawImage(footerImage, 139, 209, 20);
        g.drawImage(sideImage, 239, 8, 20);

        game.updateAnimation(202, game.frameDelta);
        // headerX and headerY are static, so the running position built from per-call offsets
        // survives across GameScreen instances and is never reset here.
        headerX += game.getAnimationDx(0);
        headerY += game.getAnimationDy(0);
        game.drawAnimation(g, panelSprites, 202, headerX, headerY, 0);

        game.updateAnimation(203, game.frameDelta);
        game.drawAnimation(g, panelSprites, 203, 10, 590, 0);

        game.updateAnimation(204, game.frameDelta);
        game.drawAnimation(g, panelSprites, 204, 257, 590, 0);

        game.updateAnimation(205, game.frameDelta);
        game.drawAnimation(g, panelSprites, 205, 21, 272, 0);

        game.updateAnimation(206, game.frameDelta);
        game.drawAnimation(g, panelSprites, 206, 303, 303, 0);
    }

    // ----------------------------------------------------------------
    // drawHeaderTimer(Graphics g)
    // drawHeader() plus the bonus image and a moving panel sprite.
    // ----------------------------------------------------------------
    public void drawHeaderTimer(Graphics g) {
        drawHeader(g);
        // The bonus image is loaded on first use and then reused.
        if (bonusImage == null) {
            bonusImage = ImageLoader.getImage(1035);
        }
        g.drawImage(bonusImage, 310, 590, 20);
        // footerX and footerY accumulate offsets the same way as headerX and headerY, and are also
        // static.
        if (game.getAnimationTime(202) >= 0) {
            game.updateAnimation(209, game.frameDelta);
            footerX += game.getAnimationDx(0);
            footerY += game.getAnimationDy(0);
            game.drawAnimation(g, panelSprites, 209, footerX, footerY, 0);
        }
    }

    // ----------------------------------------------------------------
    // drawClock(Graphics g)
    // Advances the play-time clock while in screen state 2 and
    // draws it as HH:MM:SS.
    public void drawClock(Graphics g) {
        if (screenState == 2) {
            // frameTick gains 3 per call and wraps at 99, so one displayed second passes every 33
            // calls in screenState 2. In any other state the clock stops but is still drawn.
            frameTick += 3;
            if (frameTick >= 99) {
                frameTick = 0;
                // The post-increment compares the old value, so 59 becomes 60 and is immediately
                // reset to 0 with a minute carried; minutes carry an hour the same way.
                if (seconds++ >= 59) {
                    seconds = 0;
                    minutes++;
                    if (minutes >= 60) {
                        hours++;
                        minutes = 0;
                        seconds = 0;
                    }
                }
            }
        }
        String s = seconds + "";
        String h = hours + "";
        String m = minutes + "";
        String hStr = hours + "";
        if (seconds < 10) s = "0" + seconds;
        if (minutes < 10) m = "0" + minutes;
        if (hours < 10) hStr = "0" + hours;
        game.setFont(timerFont);
        // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the time starts at (22, 464).
        game.drawString(g, hStr + ":" + m + ":" + s, 22, 464, 20);
    }

    // drawLevelLabel(Graphics g)
    // Renders game.bonusPoints in the score font.
    public void drawLevelLabel(Graphics g) {
        game.setFont(scoreFont);
        game.drawString(g, game.bonusPoints + "", 25, 426, 20);
    }

    // ----------------------------------------------------------------
    // drawPlayfield(Graphics g)
    // Renders the board sprites (game.spriteSets[1]) and the marked grid cells.
    public void drawPlayfield(Graphics g) {
        game.drawFrame(g, game.spriteSets[1], 18432, 4, 0, 400, 0);

        // The card animation only advances and moves in screenState 2, so it stays still in any
        // other state.
        if (screenState == 2) {
            game.updateAnimation(190, game.frameDelta);
            cardX += game.getAnimationDx(0);
            cardY += game.getAnimationDy(0);
            game.drawAnimation(g, game.spriteSets[1], 190, cardX, cardY, 0);
        }

        game.updateAnimation(191, game.frameDelta);
        badgeX += game.getAnimationDx(0);
        badgeY += game.getAnimationDy(0);
        game.drawAnimation(g, game.spriteSets[1], 191, badgeX, badgeY, 0);

        game.updateAnimation(192, game.frameDelta);
        bannerX += game.getAnimationDx(0);
        bannerY += game.getAnimationDy(0);
        game.drawAnimation(g, game.spriteSets[1], 192, bannerX, bannerY, 0);

        // Render the marked grid cells
        if (game.getAnimationTime(192) >= 550) {
            // gridState is indexed [col][row], which matches its 4 by 3 size for the default 4
            // columns and 3 rows. A cell equal to 1 is drawn at origin + index * (step + 19); with
            // the defaults, column 2, row 1 lands at (182, 448).
            for (int row = 0; row < gridRows; row++) {
                for (int col = 0; col < gridCols; col++) {
                    if (gridState[col][row] == 1) {
                        game.drawFrame(g, game.spriteSets[1], 18432, 5, gridOriginX + col * gridStepX + 19 * col, gridOriginY + row * gridStepY + 19 * row, 0);
                    }
                }
            }
        }

        // Render the clock and the bonus label over the board
        if (game.getAnimationTime(191) >= 600) {
            // Play time only advances through drawClock, so it counts only while this overlay is
            // drawn, after animation 191 reaches 600.
            drawClock(g);
            drawLevelLabel(g);
        }
    }

    // ----------------------------------------------------------------
    // UTILITY — FULL BACKGROUND
    // drawFullBackground(Graphics g)
    // Draws backgroundImage at the top-left corner.
    public void drawFullBackground(Graphics g) {
        g.drawImage(backgroundImage, 0, 0, 20);
    }

    /**
     * Variants 1 to 4 map to frames 3, 1, 0 and 2 of set 26625; any other variant draws nothing.
     * drawWrappedText uses variant 2 when more lines follow and variant 1 when the text is
     * scrolled down.
     */
    public void drawIndicator(Graphics g, int variant, int x, int y) {
        if (variant == 1) {
            game.drawFrame(g, fontSprites, 26625, 3, x, y, 0);
        } else if (variant == 2) {
            game.drawFrame(g, fontSprites, 26625, 1, x, y, 0);
        } else if (variant == 3) {
            game.drawFrame(g, fontSprites, 26625, 0, x, y, 0);
        } else if (variant == 4) {
            game.drawFrame(g, fontSprites, 26625, 2, x, y, 0);
        }
    }

    public void vibrate() {
        // Vibrates for 300 ms only when the second setting (musicOn) is on.
        if (this.game.musicOn) {
            this.game.vibrate(300);
        }
    }

    // ----------------------------------------------------------------
    // drawWrappedText(Graphics g, int textId, int lineWidth, int maxLines,
    //                 int y, int x, int fontStyle)
    // General text-wrapping renderer. Handles:
    //   - ^ forces a line break
    //   - & followed by characters up to the next space is stripped
    //   - a leading ~ selects the title font, a leading ` is dropped
    //   - Scrollable text with indicators at y=510
    // scrollOffset field controls which line is at the top of the viewport.
    // x == -1 centers the text at x=180.
    // fontStyle param: 0=none, 1=cursorFont, 2=titleFont, 3=smallFont
    // ----------------------------------------------------------------
    public void drawWrappedText(Graphics g, int textId, int lineWidth, int maxLines, int y, int x, int fontStyle) {
        // maxLines becomes the index of the last visible line relative to scrollOffset, so
        // maxLines 2 shows lines scrollOffset and scrollOffset + 1.
        String rawText = game.getText(textId);
        --maxLines;
        int anchor = 20;
        int lastLineIdx = -1;
        char[] chars = rawText.toCharArray();

        // letterSpacing is the line height: 20 by default and 25 for styles 1 and 2. It is static,
        // so drawNameEntry and later callers see the last value set here.
        letterSpacing = 20;
        if (fontStyle == 0) {
            game.setFont(null);
        } else if (fontStyle == 1) {
            letterSpacing = 25;
            game.setFont(cursorFont);
        } else if (fontStyle == 2) {
            letterSpacing = 25;
            game.setFont(titleFont);
        } else if (fontStyle == 3) {
            game.setFont(smallFont);
        }

        int textLen = rawText.length();
        // The line arrays are sized from about 7 pixels per character plus 50 spare slots: 200
        // characters at width 360 give 53 offsets and 52 widths. lineWidth must not be 0, or the
        // division throws ArithmeticException.
        int[] lineOffsets = new int[textLen * 7 / lineWidth + 50];
        int[] lineWidths = new int[lineOffsets.length - 1];
        lineOffsets[0] = -1;

        int wordW = 0;
        int lineW = 0;
        game.prepareText();
        if (x == -1) {
            anchor = 17;
            x = 180;
        }
        // In screenState 7 the text is centred on x even when a position is passed.
        if (screenState == 7) {
            anchor = 17;
        }

        // Word-wrap measurement pass
        for (int i = 0; i < textLen; i++) {
            int cw = game.getCharWidth(chars[i]);
            if (chars[i] != ' ' && chars[i] != '^') {
                wordW += cw;
            }
            if (i == textLen - 1 || chars[i] == ' ' || chars[i] == '^') {
                if (lastLineIdx != -1 && lineWidths[lastLineIdx] + wordW + cw <= lineWidth) {
                    lineWidths[lastLineIdx] += cw;
                } else {
                    ++lastLineIdx;
                }
                lineWidths[lastLineIdx] += wordW;
                // A separator's own index closes the line, so that separator is left out of the
                // next line's substring. The final character records i + 1 instead, so it is
                // included.
                lineOffsets[lastLineIdx + 1] = (i == textLen - 1) ? i + 1 : i;
                wordW = 0;
                // A caret inside the text sits on a line boundary, so it is never drawn; advancing
                // lastLineIdx again forces the next word onto a new line.
                if (chars[i] == '^') {
                    chars[i] = ' ';
                    ++lastLineIdx;
                }
            }
        }
        lastLine = lastLineIdx;

        // Render pass
        Object arrowImg = null;
        Object arrowImg2 = null;
        String substText = "";
        int colonIdx = 0;
        int varLen = 0;
        int hashIdx = 0;
        StringBuffer lineBuffer = new StringBuffer(0);

        // scrollOffset is kept within 0 to lastLineIdx - maxLines. With 8 lines and 5 visible it
        // is capped at 3; the down indicator shows below 3 and the up indicator above 0. Text that
        // fits resets it to 0. Every call shares this field, so screens that draw two texts apply
        // one offset to both.
        if (scrollOffset < 0) scrollOffset = 0;
        if (lastLineIdx > maxLines) {
            if (scrollOffset >= lastLineIdx - maxLines) scrollOffset = lastLineIdx - maxLines;
            if (scrollOffset < lastLineIdx - maxLines) {
                int arrowX = 167;
                int arrowY = 510;
                drawIndicator(g, 2, 167, 510);
            }
            if (scrollOffset > 0) {
                int arrowX = 180;
                int arrowY = 510;
                drawIndicator(g, 1, 180, 510);
            }
        } else {
            scrollOffset = 0;
        }

        // Indexes outside 0 to lastLineIdx are skipped, so a short text leaves the remaining rows
        // blank.
        for (int line = scrollOffset; line <= scrollOffset + maxLines; line++) {
            int ampIdx = 0;
            if (line < lastLineIdx + 1 && line >= 0) {
                lineBuffer.setLength(0);
                lineBuffer.insert(0, rawText.substring(lineOffsets[line] + 1, lineOffsets[line + 1]));
                if (lineBuffer.length() > 0) {
                    // Each '&' (character 38) is removed along with the characters after it up to
                    // the next space or the end of the line. The search repeats from the same
                    // position until no '&' remains.
                    do {
                        substText = lineBuffer.toString();
                        ampIdx = lineBuffer.toString().indexOf(38, ampIdx);
                        if (ampIdx != -1) {
                            lineBuffer = lineBuffer.deleteCharAt(ampIdx);
                            int spaceCount = 0;
                            while (lineBuffer.charAt(ampIdx + spaceCount) != ' ') {
                                ++spaceCount;
                                if (spaceCount + ampIdx >= lineBuffer.length()) break;
                            }
                            for (int k = 0; k < spaceCount; k++) {
                                lineBuffer = lineBuffer.deleteCharAt(ampIdx);
                            }
                            BaseCanvas.parseInt(substText.substring(ampIdx + 1, ampIdx + 1 + spaceCount), 16);
                            lineBuffer.insert(ampIdx, "");
                        }
                    } while (ampIdx != -1);

                    // A leading '~' draws that line in titleFont. Otherwise the font is chosen by
                    // screenState and replaces the one set from fontStyle, which was the font in
                    // effect during measurement.
                    if (lineBuffer.charAt(0) == '~') {
                        lineBuffer = lineBuffer.deleteCharAt(0);
                        game.setFont(titleFont);
                    } else if (screenState == 19 || screenState == 7) {
                        game.setFont(smallFont);
                    } else if (screenState == 1) {
                        game.setFont(menuFont);
                    } else {
                        game.setFont(cursorFont);
                    }
                    if (lineBuffer.charAt(0) == '`') {
                        lineBuffer = lineBuffer.deleteCharAt(0);
                    }
                    // Lines step down by letterSpacing from y, counted from the first visible
                    // line.
                    game.drawString(g, lineBuffer.toString(), x, y + (line - scrollOffset) * letterSpacing, anchor);
                }
            }
        }
    }

    /**
     * Touch feedback of a press.
     */
    public void keyFeedback() {
        game.keyFeedback();
    }

    /**
     * Each isKeyCodeNDown wrapper asks game whether key code N is pressed; drawNameEntry uses code
     * 21 to select delete.
     */
    public boolean isKeyCode17Down() {
        return game.isKeyPressed((byte) 17);
    }

    public boolean isKeyCode18Down() {
        return game.isKeyPressed((byte) 18);
    }

    public boolean isKeyCode19Down() {
        return game.isKeyPressed((byte) 19);
    }

    public boolean isKeyCode20Down() {
        return game.isKeyPressed((byte) 20);
    }

    public boolean isKeyCode21Down() {
        return game.isKeyPressed((byte) 21);
    }

    public boolean isKeyCode22Down() {
        return game.isKeyPressed((byte) 22);
    }

    public boolean isKeyCode23Down() {
        return game.isKeyPressed((byte) 23);
    }

    public boolean isKeyCode24Down() {
        return game.isKeyPressed((byte) 24);
    }

    public boolean isKeyCode1Down() {
        return game.isKeyPressed((byte) 1);
    }

    public boolean isKeyCode6Down() {
        return game.isKeyPressed((byte) 6);
    }

    public boolean isKeyCode27Down() {
        return game.isKeyPressed((byte) 27);
    }

    public boolean isKeyCode29Down() {
        return game.isKeyPressed((byte) 29);
    }

    public boolean isKeyCode15Down() {
        return game.isKeyPressed((byte) 15);
    }
    // =========================================================
    // SAVE / LOAD
    // =========================================================

    public void readWriteScores(byte mode, int recordId) {
        // mode 0 loads record recordId into the table, mode 1 saves it, and any other mode does
        // nothing. Both branches use one fixed field order: attempt count, dataLoaded, five names,
        // then five scores.
        if (mode == 0) {
            // Read the record
            BaseCanvas.readBuffer = game.loadRecord(recordId);
            BaseCanvas.readPos = 0;
            // With no stored record, the in-memory table and attempt count keep their current
            // values.
            if (BaseCanvas.readBuffer == null) return;
            game.attemptCount = BaseCanvas.readInt();
            dataLoaded = BaseCanvas.readBoolean();
            for (byte i = 0; i < playerNames.length; i++) {
                playerNames[i] = BaseCanvas.readString();
            }
            for (byte i = 0; i < highScores.length; i++) {
                highScores[i] = BaseCanvas.readInt();
            }
        } else if (mode == 1) {
            // Write the record
            BaseCanvas.writeBuffer = new byte[1024];
            BaseCanvas.writePos = 0;
            BaseCanvas.writeInt(game.attemptCount);
            BaseCanvas.writeBoolean(dataLoaded);
            for (byte i = 0; i < playerNames.length; i++) {
                BaseCanvas.writeString(playerNames[i]);
            }
            for (byte i = 0; i < highScores.length; i++) {
                BaseCanvas.writeInt(highScores[i]);
            }
            game.saveRecord(recordId, BaseCanvas.writeBuffer);
            BaseCanvas.writeBuffer = null;
        }
    }

    // ----------------------------------------------------------------
    // readWriteProgress(byte mode, int recordId)
    // Saves/restores the game progress state.
    // mode=0: READ (restore game progress)
    //   - Restores screen state, position, timer, score, player state
    //     and a 4×3 grid of slot data.
    //   - If no record exists, resets the level.
    // mode=1: WRITE (save current game progress)
    // ----------------------------------------------------------------
    public void readWriteProgress(byte mode, int recordId) {
        if (mode == 0) {
            BaseCanvas.readBuffer = game.loadRecord(recordId);
            BaseCanvas.readPos = 0;
            if (BaseCanvas.readBuffer != null) {
                // Fields are read in exactly the order and widths (byte, int, boolean) that the
                // write branch uses. Changing one side without the other shifts every later field.
                game.difficulty = BaseCanvas.readByte();
                game.stage = BaseCanvas.readByte();
                game.selectedRow = BaseCanvas.readInt();
                game.lastRowHit = BaseCanvas.readInt();
                game.cameraY = BaseCanvas.readInt();
                game.playerX = BaseCanvas.readInt();
                game.playerY = BaseCanvas.readInt();
                hours = BaseCanvas.readInt();
                minutes = BaseCanvas.readInt();
                seconds = BaseCanvas.readInt();
                frameTick = BaseCanvas.readInt();
                game.bonusPoints = BaseCanvas.readInt();
                game.score = BaseCanvas.readInt();
                game.playerActive = BaseCanvas.readBoolean();
                game.playerType = BaseCanvas.readByte();
                game.mode = BaseCanvas.readByte();
                levelCode = BaseCanvas.readInt();
                game.cloudY1 = BaseCanvas.readInt();
                game.cloudY3 = BaseCanvas.readInt();
                game.slotX = BaseCanvas.readByte();
                game.slotY = BaseCanvas.readByte();
                wasGameOver = BaseCanvas.readBoolean();
                // Only the first 5 of the 8 savedScores slots are stored, along with all 12
                // gridState cells.
                for (int i = 0; i <= 4; i++) {
                    savedScores[i] = BaseCanvas.readInt();
                }
                for (int i = 0; i <= 3; i++) {
                    for (int j = 0; j <= 2; j++) {
                        gridState[i][j] = BaseCanvas.readInt();
                    }
                }
                // dataLoaded records that progress was restored; it is also written into the
                // scores record.
                dataLoaded = true;
                // When restoring from screenState 1, game.selectedRow 0 selects setMode(0, 3) and
                // any other row selects setMode(7, 1); in both cases the player draw state becomes
                // 1.
                if (screenState == 1) {
                    if (game.selectedRow == 0) {
                        game.setMode((byte) 0, 3);
                    } else {
                        game.setMode((byte) 7, 1);
                    }
                    game.playerDrawState = 1;
                }
            } else {
                // No saved record: start fresh
                game.resetLevel();
                if (screenState == 1) {
                    game.setMode((byte) 0, 3);
                }
                for (int i = 0; i <= 4; i++) {
                    savedScores[i] = 0;
                }
                wasGameOver = false;
                for (int i = 0; i < game.objectData.length; i++) {
                }
            }
        } else if (mode == 1) {
            BaseCanvas.writeBuffer = new byte[1024];
            BaseCanvas.writePos = 0;
            BaseCanvas.writeByte(game.difficulty);
            BaseCanvas.writeByte(game.stage);
            BaseCanvas.writeInt(game.selectedRow);
            BaseCanvas.writeInt(game.lastRowHit);
            BaseCanvas.writeInt(game.cameraY);
            BaseCanvas.writeInt(game.playerX);
            BaseCanvas.writeInt(game.playerY);
            BaseCanvas.writeInt(hours);
            BaseCanvas.writeInt(minutes);
            BaseCanvas.writeInt(seconds);
            BaseCanvas.writeInt(frameTick);
            BaseCanvas.writeInt(game.bonusPoints);
            BaseCanvas.writeInt(game.score);
            BaseCanvas.writeBoolean(game.playerActive);
            BaseCanvas.writeByte(game.playerType);
            BaseCanvas.writeByte(game.mode);
            BaseCanvas.writeInt(levelCode);
            BaseCanvas.writeInt(game.cloudY1);
            BaseCanvas.writeInt(game.cloudY3);
            BaseCanvas.writeByte(game.slotX);
            BaseCanvas.writeByte(game.slotY);
            BaseCanvas.writeBoolean(wasGameOver);
            for (int i = 0; i <= 4; i++) {
                BaseCanvas.writeInt(savedScores[i]);
            }
            for (int i = 0; i <= 3; i++) {
                for (int j = 0; j <= 2; j++) {
                    BaseCanvas.writeInt(gridState[i][j]);
                }
            }
            game.saveRecord(recordId, BaseCanvas.writeBuffer);
            BaseCanvas.writeBuffer = null;
        }
    }

    // -----------------------------------------------------------------------
    // FIELDS — Animation/screen state
    // -----------------------------------------------------------------------
    public Sprite[] hudSprites;
    /**
     * Sprite sets drawn by the render methods. The constructor loads the font sets, drawNameEntry
     * loads keypadSprites on first use, and drawFadeOut clears introSprites.
     */
    public Sprite[] introSprites;
    public Sprite[] backdropSprites;
    public Sprite[] fontSprites;
    public Sprite[] keypadSprites;
    public Sprite[] panelSprites;
    public Sprite[] dialogSprites;
    public Sprite[] uiSprites;
    public Sprite[] timerFont;
    public Sprite[] scoreFont;
    public Sprite[] cursorFont;
    public Sprite[] titleFont;
    public Sprite[] smallFont;
    public Sprite[] menuFont;
    public Sprite[] alertFont;
    public Sprite[] highlightFont;

    /**
     * headerImage, footerImage and sideImage load together in drawHeader, bonusImage in
     * drawHeaderTimer, introBackground in drawIntro and backgroundImage in the constructor.
     */
    public Image headerImage;
    public Image footerImage;
    public Image sideImage;
    public Image backgroundImage;
    public Image bonusImage;
    public Image introBackground;
    public Image frontImage;

    /**
     * The local table of five placeholder names and zero scores. recordScore keeps it ordered
     * highest first, and readWriteScores persists it.
     */
    public String[] playerNames = {"XXXX", "XXXX", "XXXX", "XXXX", "XXXX"};
    public int[] highScores = new int[5];
    /**
     * readWriteProgress saves and restores only indexes 0 to 4 of these 8 slots.
     */
    public int[] savedScores = new int[8];
    /**
     * Grid cells indexed [col][row]; drawPlayfield draws each cell equal to 1.
     */
    public int[][] gridState = new int[4][3];

    GameCanvas game;
    // Key codes of the on-screen keypad, one row per line
    static int[][] letterTable = {
            {16, 22, 4, 17, 19, 24, 20, 8, 14, 15},
            {0, 18, 3, 5, 6, 7, 9, 10, 11, -1},
            {25, 23, 2, 21, 1, 13, 12, -1, -1, -1}
    };
    /**
     * The name being typed is static, so it survives across GameScreen instances.
     */
    static String typedText = "";
    static int currentRow = 0;
    /**
     * selectedKey holds the keypad code under the cursor, matched against letterTable, or -1 for
     * none; pendingKey 1 marks the space key.
     */
    static int selectedKey = -1;
    static int pendingKey = -1;
    /**
     * Static line height shared by the keypad and drawWrappedText.
     */
    public static byte letterSpacing = 15;

    public byte paused = 0;
    public byte introPhase;
    /**
     * -1 when idle; a non-negative value is a countdown decremented once per drawNameEntry call.
     */
    public byte pendingDelay = -1;
    /**
     * This class tests states 1, 2, 7 and 19 and sets state 18.
     */
    public byte screenState = 6;
    public byte newScoreRank = 0;
    byte flashTimer = 0;
    byte flashStep = 0;
    byte flashPhase = 0;
    /**
     * 2 shows the local table; 1 shows the paged online table.
     */
    byte menuMode = 2;

    boolean dataLoaded;
    public boolean wasGameOver;
    boolean connectionError;

    /**
     * Play time advanced by drawClock; frameTick counts in steps of 3 up to 99 between seconds.
     */
    int hours = 0;
    int minutes = 0;
    int seconds = 0;
    int frameTick = 0;
    int lastLine;
    public int scrollOffset = 0;
    /**
     * -1 when idle. Otherwise it counts calls for the network-message countdowns, which
     * drawNameEntry and drawHighScores share.
     */
    int fetchTicks = -1;
    int rowSelected = 0;
    int fetchLimit = 30;
    int lastKeyCode = -1;
    /**
     * The character added on the next pointer press: -1 none, -100 space, -101 delete, otherwise a
     * character code.
     */
    int pendingChar = -1;
    public String playerName = "";
    public int transitionTimer;
    public int levelCode = 12;
    int cursorX = 80;
    public int selectionIndex = 0;
    public int pageIndex = 0;
    int pageNumber = 0;
    public int selectedOption = -1;
    /**
     * Static running positions of header sprites, summed from per-call offsets.
     */
    public static int headerX, headerY;
    public static int footerX, footerY;
    /**
     * Starting positions of moving sprites; each grows by the animation offsets added on every
     * call that draws it.
     */
    public int frontX = 39, frontY = 540;
    public int detailX = 0, detailY = 640;
    public int gridOriginX = 142, gridOriginY = 428;
    public int cardX = 245, cardY = 447;
    public int badgeX = -76, badgeY = 405;
    public int bannerX = 128, bannerY = 403;
    public int hintX = 180, hintY = 440;
    public int hintOffsetX = 0, hintOffsetY = 640;
    /**
     * Grid spacing and size for drawPlayfield; neighbouring cells sit step + 19 pixels apart.
     */
    public int gridStepX = 1, gridStepY = 1;
    public int gridCols = 4, gridRows = 3;
    public int bonusCount = -1;
    public int scrollX = 0;
    public int scrollY = 0;
    int dragStartX = -1;
    int dragStartY = -1;
}
