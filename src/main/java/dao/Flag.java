/*
 * Mutable Boolean holder, false until set, used by ServerDao as a result slot.
 */
package dao;

public class Flag {

    Boolean Flag = false;


    public Boolean getFlag() {
        return Flag;
    }

    public void setFlag(Boolean flag) {
        Flag = flag;
    }
}
