package com.hsyco;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.ModbusDevices;

/** The host's Modbus calls against the Modbus devices stand-in. */
class ModbusTest
{
@BeforeAll
static void start() throws Exception
{
Files.writeString(Path.of("hsyco.ini"),"modbusPort = 15502\n");
Files.writeString(Path.of("modbus-devices.txt"),"# unit 7\n7 input 0x2500 1 0xfffe\n7 holding 100 5 6\n");
Properties p=new Properties();
p.setProperty("modbusPort","15502");
ModbusDevices.start(p);
}

@Test
void readsAndWritesRegistersOfAUnitInTheFile()
{
assertArrayEquals(new byte[]{4,4,0,1,(byte)0xff,(byte)0xfe},userBase.modbusReadInputRegisters("127.0.0.1",7,0x2500,2));
assertTrue(userBase.modbusWriteHoldingRegisters("127.0.0.1",7,101,new int[]{0x1234}));
assertArrayEquals(new byte[]{3,4,0,5,0x12,0x34},userBase.modbusReadHoldingRegisters("127.0.0.1",7,100,2));
}

@Test
void unitMissingFromTheFileGivesNull()
{
long t=System.currentTimeMillis();
assertNull(userBase.modbusReadHoldingRegisters("127.0.0.1",8,100,1));
assertTrue(System.currentTimeMillis()-t<2000);
}
}
