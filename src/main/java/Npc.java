/**
 * Represents a non-player character that picks a task marker and draws itself each frame. update()
 * chooses a marker from GameScr.efs only while effTask is null, so a choice stays until
 * clearEffTask() resets it. paint() then draws the marker over the character and steps its frame.
 * Three template ids are drawn as one fixed image; all others are built from head, leg and body
 * parts placed by CharInfo for frame cf. arrNpcTemplate must be filled before any Npc is
 * constructed.
 */
public final class Npc extends Char {

    public NpcTemplate template;
    /**
     * Template table indexed by template id; the constructor reads it directly, so it must be
     * assigned and large enough first.
     */
    public static NpcTemplate[] arrNpcTemplate = null;

    /**
     * The id argument is not stored; only position, status and the looked-up template are kept.
     */
    public Npc(int id, int status, int cx, int cy, int templateId) {
        this.cx = cx;
        this.cy = cy;
        this.statusMe = status;
        template = arrNpcTemplate[templateId];
    }

    /**
     * Index -1 also stops paint from drawing a marker, and the next update picks a new one.
     */
    public static void clearEffTask() {
        for (int i = 0; i < GameScr.vNpc.size(); i++) {
            Npc npc = (Npc) GameScr.vNpc.elementAt(i);
            npc.effTask = null;
            npc.indexEffTask = -1;
        }
    }

    @Override
    public final void update() {
        if (effTask == null) {
            // task NPC template id for each class during tasks 9 and 10
            byte[] npcIdByClass = new byte[]{-1, 9, 9, 10, 10, 11, 11};
            // The class table has seven entries, so classId must stay in 0..6; class 0 is skipped,
            // and for example classId 3 maps to template 10.
            if (getMyChar().ctaskId >= 9 && getMyChar().ctaskId <= 10 && getMyChar().nClass.classId > 0 && npcIdByClass[getMyChar().nClass.classId] == template.npcTemplateId) {
                if (getMyChar().taskMaint != null) {
                    // Last sub-step reached when index + 1 equals subNames.length, e.g. index 2 of
                    // three sub-names, which shows efs[62].
                    if (getMyChar().taskMaint != null && getMyChar().taskMaint.index + 1 == getMyChar().taskMaint.subNames.length) {
                        effTask = GameScr.efs[62];
                        indexEffTask = 0;
                    }
                } else {
                    // No task in progress for the class NPC, so it gets marker 57.
                    effTask = GameScr.efs[57];
                    indexEffTask = 0;
                }
            } else {
                byte taskNpcId = GameScr.gI().getTaskNpcId();
                // Outside tasks 9 and 10, only the NPC matching getTaskNpcId gets a marker: 57
                // with no task in progress, otherwise 62 on the last sub-step and 57 before it.
                if (getMyChar().taskMaint != null || taskNpcId != template.npcTemplateId) {
                    if (getMyChar().taskMaint != null && taskNpcId == template.npcTemplateId) {
                        if (getMyChar().taskMaint.index + 1 == getMyChar().taskMaint.subNames.length) {
                            effTask = GameScr.efs[62];
                        } else {
                            effTask = GameScr.efs[57];
                        }
                        indexEffTask = 0;
                    }
                } else {
                    effTask = GameScr.efs[57];
                    indexEffTask = 0;
                }
            }
        }
        super.update();
    }

    @Override
    public final void paint(mGraphics g) {
        if (!this.isPaint()) {
            return;
        }
        // Status 15 hides the NPC entirely.
        if (this.statusMe == 15) {
            return;
        }
        // A nonzero cTypePk hands drawing to Char.
        if (this.cTypePk != 0) {
            super.paint(g);
        } else if (template != null) {
            // Templates 13, 31 and 27 use single images, with the focus arrow at cy - ch - 1;
            // template 13 also prints the zone id.
            if (template.npcTemplateId == 13) {
                if (getMyChar().npcFocus != null && getMyChar().npcFocus.equals(this)) {
                    SmallImage.drawSmallImage(g, 988, cx, cy - ch - 1, 0, 33);
                }
                SmallImage.drawSmallImage(g, 1060, cx, cy, 0, 33);
                mFont.tahoma_7_white.drawString(g, TileMap.zoneID + "", cx, cy - 10 - 2 - mFont.tahoma_7.getHeight(), mFont.CENTER);
            } else if (template.npcTemplateId == 31) {
                if (getMyChar().npcFocus != null && getMyChar().npcFocus.equals(this)) {
                    SmallImage.drawSmallImage(g, 988, cx, cy - ch - 1, 0, 33);
                }
                SmallImage.drawSmallImage(g, 1291, cx, cy, 0, 33);
            } else if (template.npcTemplateId == 27) {
                if (getMyChar().npcFocus != null && getMyChar().npcFocus.equals(this)) {
                    SmallImage.drawSmallImage(g, 988, cx, cy - ch - 1, 0, 33);
                }
                SmallImage.drawSmallImage(g, 1224, cx, cy, 0, 33);
            } else {
                Part part = GameScr.parts[template.headId];
                Part part2 = GameScr.parts[template.legId];
                Part part3 = GameScr.parts[template.bodyId];
                // Facing right adds the CharInfo and part offsets; facing left subtracts the x
                // offsets and uses transform 2 to mirror. Each CharInfo[cf][k] row gives the frame
                // index, x and y for head, leg and body in turn.
                if (cdir == 1) {
                    SmallImage.drawSmallImage(g, part.pi[CharInfo[cf][0][0]].id, cx + CharInfo[cf][0][1] + part.pi[CharInfo[cf][0][0]].dx, cy - CharInfo[cf][0][2] + part.pi[CharInfo[cf][0][0]].dy, 0, 0);
                    SmallImage.drawSmallImage(g, part2.pi[CharInfo[cf][1][0]].id, cx + CharInfo[cf][1][1] + part2.pi[CharInfo[cf][1][0]].dx, cy - CharInfo[cf][1][2] + part2.pi[CharInfo[cf][1][0]].dy, 0, 0);
                    SmallImage.drawSmallImage(g, part3.pi[CharInfo[cf][2][0]].id, cx + CharInfo[cf][2][1] + part3.pi[CharInfo[cf][2][0]].dx, cy - CharInfo[cf][2][2] + part3.pi[CharInfo[cf][2][0]].dy, 0, 0);
                } else {
                    SmallImage.drawSmallImage(g, part.pi[CharInfo[cf][0][0]].id, cx - CharInfo[cf][0][1] - part.pi[CharInfo[cf][0][0]].dx, cy - CharInfo[cf][0][2] + part.pi[CharInfo[cf][0][0]].dy, 2, 24);
                    SmallImage.drawSmallImage(g, part2.pi[CharInfo[cf][1][0]].id, cx - CharInfo[cf][1][1] - part2.pi[CharInfo[cf][1][0]].dx, cy - CharInfo[cf][1][2] + part2.pi[CharInfo[cf][1][0]].dy, 2, 24);
                    SmallImage.drawSmallImage(g, part3.pi[CharInfo[cf][2][0]].id, cx - CharInfo[cf][2][1] - part3.pi[CharInfo[cf][2][0]].dx, cy - CharInfo[cf][2][2] + part3.pi[CharInfo[cf][2][0]].dy, 2, 24);
                }
                // The marker advances every second game tick and wraps, so four frames run 0, 1,
                // 2, 3, 0.
                if (indexEffTask >= 0 && effTask != null && cTypePk == 0) {
                    SmallImage.drawSmallImage(g, effTask.arrEfInfo[indexEffTask].idImg, cx + effTask.arrEfInfo[indexEffTask].dx, cy + effTask.arrEfInfo[indexEffTask].dy, 0, 3);
                    if (GameCanvas.gameTick % 2 == 0) {
                        indexEffTask++;
                        if (indexEffTask >= effTask.arrEfInfo.length) {
                            indexEffTask = 0;
                        }
                    }
                }
                // When focused, the name is raised four pixels higher to clear the arrow drawn at
                // cy - ch - 2.
                if (getMyChar().npcFocus != null && getMyChar().npcFocus.equals(this)) {
                    mFont.tahoma_7_yellow.drawString(g, this.template.name, cx, cy - ch - mFont.tahoma_7.getHeight() - 7, mFont.CENTER, mFont.tahoma_7_grey);
                    SmallImage.drawSmallImage(g, 988, cx, cy - ch - 2, 0, 33);
                } else {
                    mFont.tahoma_7_yellow.drawString(g, this.template.name, cx, cy - ch - 3 - mFont.tahoma_7.getHeight(), mFont.CENTER, mFont.tahoma_7_grey);
                }
            }
        }
    }
}
