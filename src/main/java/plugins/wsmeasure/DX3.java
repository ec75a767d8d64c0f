package plugins.wsmeasure;

/*
 * DX3 breakers with measuring (model 42): DPX3's register map (table in DPX3) and members, input registers (FC04).
 */
public class DX3 extends DPX3 {
}
