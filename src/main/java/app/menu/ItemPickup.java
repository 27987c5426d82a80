/*
 * Makes a typeId 3 item react to actors that touch it. Callers pass each actor to checkItem, which
 * runs applyItem only while the item's variant is 0. A contact either marks the item used up
 * (variant 2) or turns it off and flags the actor (variant 1). Either way the item stops reacting
 * until setAnimationPlayer sets variant back to 0.
 */
package app.menu;

import javax.microedition.lcdui.Graphics;

public final class ItemPickup extends Actor {

    public ItemPickup(int id, MainCanvas ui) {
        super(id);
        this.looping = true;
    }

    public final void setAnimationPlayer(long time, AnimationPlayer animation) {
        super.setAnimationPlayer(time, animation);
        // Only typeId 3 items are re-armed here; variant 0 is the only state in which applyItem
        // tests contacts.
        switch (this.typeId) {
            case 3:
                this.variant = 0;
            default:
        }
    }

    public final void checkItem(long time, Actor actor) {
        switch (this.typeId) {
            case 3:
                this.applyItem(time, actor);
            default:
        }
    }

    private void applyItem(long time, Actor actor) {
        // The actor's box is copied into a local array. The item's box is shifted in place, and it
        // is restored before any return that can follow the shift.
        short[] actorBox = new short[4];
        System.arraycopy(actor.getBox(0, time), 0, actorBox, 0, 4);
        short[] itemBox = this.getBox(0, time);
        switch (this.variant) {
            case 0:
                // An item affects only the actor in its lane. The lane is actorId % 5, matched
                // against the actor's id, or against id + 3 when the mode is not 1.
                if (DeviceInfo.getMode() == 1) {
                    if (this.actorId % 5 != actor.actorId) {
                        return;
                    }
                } else if (this.actorId % 5 != actor.actorId + 3) {
                    return;
                }

                // This first test checks the actor against the item box moved by -100 in entries 0
                // and 2. Overlap there sets blocked, which a typeId 1 actor has cleared again on
                // real contact.
                itemBox[0] -= 100;
                itemBox[2] -= 100;
                if (MathUtil.rectsOverlap(actorBox, itemBox)) {
                    actor.blocked = true;
                }

                itemBox[0] += 100;
                itemBox[2] += 100;
                if (MathUtil.rectsOverlap(actorBox, itemBox)) {
                    System.out.println("PlaYER ID = " + actor.actorId + " ITEM ID = " + this.actorId);
                    // Only a typeId 2 actor uses this random flag. Variant 2 ends the item without
                    // slowing anyone: a tripped typeId 2 actor or a jumping typeId 1 actor causes
                    // it.
                    boolean tripped = MathUtil.randomBetween(0, 1) != 0;
                    if (actor.typeId == 2) {
                        actor.tripped = tripped;
                        if (tripped) {
                            this.variant = 2;
                            return;
                        }
                    } else if (actor.typeId == 1) {
                        actor.blocked = false;
                        if (actor.jumping) {
                            this.variant = 2;
                            return;
                        }
                    } else {
                        return;
                    }

                    // On a contact that does not use up the item, variant 1 turns it off and
                    // hurdleHit = 1 makes the opponent slow down.
                    this.variant = 1;
                    ++this.frame;
                    actor.hurdleHit = 1;
                }
            default:
        }
    }

    public final void draw(Graphics g, long time, int offsetX, int offsetY) {
        super.draw(g, time, offsetX, offsetY);
    }
}
