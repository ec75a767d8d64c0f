package plugins.wsmeasure;

/*
 * DX3 breakers with measuring (model 42): the same as DPX3, input registers (FC04):
 *
 * reg     regs  keys
 * 0x0000  11    I1 I2 I3 In (A), V1 V2 V3 U12 U23 U31 (0.1 V), F (0.01 Hz)
 * 0x0020  11    POWER layout: P+ P- Q+ Q- S PF
 * 0x0040   4    EPOS layout: Ea Er
 * 0x0044   4    ENEG layout: Es Ers
 * 0x0060   7    THD layout: thdV1 thdV2 thdV3 thdI1 thdI2 thdI3 thdIn
 */
public class DX3 extends DPX3 {
}
