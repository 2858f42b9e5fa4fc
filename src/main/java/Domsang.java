/**
 * Plays a short sprite animation at a fixed point. update() advances frame on every tick for type
 * 0, and on every second tick for types 1 to 5. paint() draws the frame-th cell of a vertical
 * strip image chosen by typeEff. frame is public and only ever increases here.
 */
public final class Domsang {
    private int xS, yS;
    public int frame = 0;
    private int typeEff;// loại effect
    private int dem=0;// đếm để chậm animation

    /**
     * Khởi tạo Domsang
     */
    public Domsang(int xx, int yy, int typeEff) {
        xS = xx;
        yS = yy;
        this.typeEff=typeEff;

    }

    public final void update() {
        // Types 1 to 5 share the same half-speed counter; any other type never advances.
        if(typeEff==1){
            dem++;
            if(dem % 2 ==0) frame++;
        } else if(typeEff==0) frame++;
        else if(typeEff==2 || typeEff==3 || typeEff==4 || typeEff==5){
            dem++;
            if(dem % 2 ==0) frame++;
        }
    }

    public final void paint(mGraphics g) {
        if(typeEff==0){
            // Cells are stacked vertically, so frame 4 of this 3x3 strip starts at y = 12.
            g.drawRegion(GameScr.imgMatcho, 0, frame * 3,
			3, 3, 0, xS, yS,
			0);
        }
        else if(typeEff==1){
            // Anchored bottom-centre on the point, unlike types 2 to 5, which are drawn top-left
            // at (+20, +4).
            g.drawRegion(GameScr.imgFiremoto, 0, frame * 20,
			20, 20, 0, xS, yS,
			mGraphics.BOTTOM | mGraphics.HCENTER);
        }
        else if(typeEff==2){
        g.drawRegion(GameScr.imgsmokeFollow, 0, frame * 15,
			14, 15, 0, xS+20, yS+4,
			mGraphics.TOP | mGraphics.LEFT);
        }
        else if(typeEff==3){
        g.drawRegion(GameScr.imgEffMob1, 0, frame << 3,
			8, 8, 0, xS+20, yS+4,
			mGraphics.TOP | mGraphics.LEFT);
        }
        else if(typeEff==4){
        g.drawRegion(GameScr.imgEffMob2, 0, frame << 3,
			8, 8, 0, xS+20, yS+4,
			mGraphics.TOP | mGraphics.LEFT);
        }
        else if(typeEff==5){
        g.drawRegion(GameScr.imgEffMob3, 0, frame * 14,
			14, 14, 0, xS+20, yS+4,
			mGraphics.TOP | mGraphics.LEFT);
        }
    }
}
