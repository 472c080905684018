/*
 * Turns the numeric device type reported for a device into an HdlComponent subclass, passing
 * per-type constructor arguments such as channel counts. createComponent is one switch whose cases
 * are grouped by target class and arguments. Any type without a case falls to GenericComponent, so
 * an unknown id never yields null. knownTypeIds is a separate public array that the switch does
 * not consult.
 */
package com.dalvivik.android.smarthome.protocol.hdl.component;

public class ComponentFactory
{
    /**
     * This array is kept apart from the switch. Ids such as 158, 211 and 319 have cases below but
     * do not appear here, and adding a case does not change this list.
     */
    public static int[] knownTypeIds = new int[] { 134, 149, 156, 160, 162, 167, 165, 168, 172, 175, 180,
            224, 225, 226, 2023, 2032, 292, 278, 294, 279, 281, 295, 297, 305,
            308, 321, 314, 322, 312, 323, 324, 327,
            328, 329, 2024, 2029, 2030, 2031, 2061, 2065, 2068, 2130, 5057 };

    public static HdlComponent createComponent(int subnetId, int deviceId, int deviceType, String remark)
    {
        HdlComponent component;
        // Each case group shares one construction. Java forbids duplicate labels, so a type id
        // belongs to exactly one group and the order of cases does not affect the result.
        switch (deviceType)
        {
            case 134:
                component = new TemperatureSensorComponent(subnetId, deviceId, deviceType, remark, 4);
                break;
            case 149:
            case 156:
            case 160:
                // Read by ConfigurableComponent's parameter names, these types get 4 scene slots,
                // no panel switch control and 4 switch pages, with heating, cooling and music
                // enabled.
                component = new DlpComponent(subnetId, deviceId, deviceType, remark, 4, false, 4, true, true, true);
                break;
            case 158:
            case 162:
            case 167:
            case 180:
                // These types have the same shape as the group above, but with 8 scene slots and
                // panel switch control turned on.
                component = new ConfigurableComponent(subnetId, deviceId, deviceType, remark, 8, true, 4, true, true, true);
                break;
            case 165:
            case 168:
            case 172:
            case 175:
                // The arguments match the group above. Only the subclass differs, and that alone
                // makes HdlImageCache fetch 48-pixel, 12-frame icons for these four types.
                component = new ConfigurableSubComponent(subnetId, deviceId, deviceType, remark, 8, true, 4, true, true, true);
                break;
            case 211:
                component = new FloorHeatingComponent(subnetId, deviceId, deviceType, remark, 6);
                break;
            case 224:
            case 2030:
            case 2068:
                // MultifunctionTouchPanel's last argument varies by type: 2 here, 4 for 226 and
                // the other ids in its group, 1 for 2029, 3 for 2031, and 6 for 2024 and 2061.
                component = new MultifunctionTouchPanel(subnetId, deviceId, deviceType, remark, 2);
                break;
            case 225:
            case 278:
            case 294:
                // BlindComponent usually gets two trailing arguments. The three-argument form is
                // used only for 298 and 299 with false, and for 2001, 2002, 2004, 2010 and 2013
                // with true.
                component = new BlindComponent(subnetId, deviceId, deviceType, remark, 3, 1);
                break;
            case 226:
            case 2023:
            case 2032:
            case 2065:
            case 2130:
            case 5057:
                component = new MultifunctionTouchPanel(subnetId, deviceId, deviceType, remark, 4);
                break;
            case 234:
            case 235:
                component = new LogicComponent(subnetId, deviceId, deviceType, remark);
                break;
            case 276:
            case 277:
            case 292:
                component = new BlindComponent(subnetId, deviceId, deviceType, remark, 2, 1);
                break;
            case 279:
                component = new BlindComponent(subnetId, deviceId, deviceType, remark, 2, 2);
                break;
            case 281:
            case 297:
                component = new BlindComponent(subnetId, deviceId, deviceType, remark, 6, 1);
                break;
            case 295:
                component = new BlindComponent(subnetId, deviceId, deviceType, remark, 4, 1);
                break;
            case 298:
                component = new BlindComponent(subnetId, deviceId, deviceType, remark, 2, 2, false);
                break;
            case 299:
                component = new BlindComponent(subnetId, deviceId, deviceType, remark, 4, 2, false);
                break;
            case 305:
            case 314:
            case 322:
            case 329:
                // These four relay ids use RelayComponent, which is a different class from
                // RelayComponent2, used for ids 424 to 451.
                component = new RelayComponent(subnetId, deviceId, deviceType, remark);
                break;
            case 308:
            case 321:
                component = new HeatingComponent(subnetId, deviceId, deviceType, remark);
                break;
            case 319:
                component = new DoorComponent(subnetId, deviceId, deviceType, remark, 249);
                break;
            case 312:
            case 323:
            case 324:
            case 327:
            case 328:
                component = new SensorComponent2(subnetId, deviceId, deviceType, remark);
                break;
            case 424:
            case 435:
            case 438:
            case 444:
            case 447:
                // RelayComponent2 channel counts step by group: 4 here, then 8, 12 and 16 in the
                // next three groups.
                component = new RelayComponent2(subnetId, deviceId, deviceType, remark, 4);
                break;
            case 428:
            case 436:
            case 439:
            case 445:
            case 448:
                component = new RelayComponent2(subnetId, deviceId, deviceType, remark, 8);
                break;
            case 430:
            case 440:
            case 446:
            case 449:
                component = new RelayComponent2(subnetId, deviceId, deviceType, remark, 12);
                break;
            case 450:
            case 451:
                component = new RelayComponent2(subnetId, deviceId, deviceType, remark, 16);
                break;
            case 600:
            case 608:
            case 617:
            case 621:
            case 622:
                // CurtainComponent2 gets 6 for these types and 4 for 601, 607 and 615 further
                // down.
                component = new CurtainComponent2(subnetId, deviceId, deviceType, remark, 6);
                break;
            // The 2 passed here is CurtainComponent's channel count.
            case 705:
            case 706:
            case 713:
                component = new CurtainComponent(subnetId, deviceId, deviceType, remark, 2);
                break;
            case 601:
            case 607:
            case 615:
                component = new CurtainComponent2(subnetId, deviceId, deviceType, remark, 4);
                break;
            case 1018:
                component = new WindowComponent(subnetId, deviceId, deviceType, remark);
                break;
            case 1106:
            case 1107:
            case 1109:
                component = new LogicComponent2(subnetId, deviceId, deviceType, remark);
                break;
            case 137:
            case 354:
            case 355:
            case 356:
            case 358:
            case 121:
            case 5900:
                // Seven ids, from 121 up to 5900, all map to the same motion sensor class with no
                // extra arguments.
                component = new MotionSensorComponent(subnetId, deviceId, deviceType, remark);
                break;
            case 2001:
                // 2001 and 2010 build identical blind components, as do 2004 and 2013, and also
                // 2003, 2012 and 2046.
                component = new BlindComponent(subnetId, deviceId, deviceType, remark, 1, 2, true);
                break;
            case 2002:
                component = new BlindComponent(subnetId, deviceId, deviceType, remark, 2, 2, true);
                break;
            case 2003:
            case 2012:
                component = new BlindComponent(subnetId, deviceId, deviceType, remark, 3, 2);
                break;
            case 2004:
                component = new BlindComponent(subnetId, deviceId, deviceType, remark, 4, 2, true);
                break;
            case 2010:
                component = new BlindComponent(subnetId, deviceId, deviceType, remark, 1, 2, true);
                break;
            case 2011:
                component = new BlindComponent(subnetId, deviceId, deviceType, remark, 2, 2);
                break;
            case 2013:
                component = new BlindComponent(subnetId, deviceId, deviceType, remark, 4, 2, true);
                break;
            case 2029:
                component = new MultifunctionTouchPanel(subnetId, deviceId, deviceType, remark, 1);
                break;
            case 2031:
                component = new MultifunctionTouchPanel(subnetId, deviceId, deviceType, remark, 3);
                break;
            case 2024:
            case 2061:
                component = new MultifunctionTouchPanel(subnetId, deviceId, deviceType, remark, 6);
                break;
            case 4000:
            case 38:
                component = new MediaComponent(subnetId, deviceId, deviceType, remark);
                break;
            case 106:
            case 112:
            case 732:
                component = new ClimateComponent(subnetId, deviceId, deviceType, remark);
                break;
            case 32:
                component = new SensorComponent(subnetId, deviceId, deviceType, remark);
                break;
            case 132:
                component = new IrComponent(subnetId, deviceId, deviceType, remark);
                break;
            case 2046:
                component = new BlindComponent(subnetId, deviceId, deviceType, remark, 3, 2);
                break;
            default:
                // This is the fallback for every id without a case, so callers always get a
                // non-null component.
                component = new GenericComponent(subnetId, deviceId, deviceType, remark);
                break;
        }
        return component;
    }
}
