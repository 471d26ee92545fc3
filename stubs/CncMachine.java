// Stand-in for the CNC machine tool: a Modbus TCP server on port 502 (iot-communication's ModbusTcpServer).
// Each line on standard input changes what the machine reports:
//   int16 ADDR VALUE   writes one holding register
//   int32 ADDR VALUE   writes a 32-bit value in DC_BA order (30000 start enable, 30002 device status)
import com.github.xingshuangs.iot.common.buff.EByteBuffFormat;
import com.github.xingshuangs.iot.protocol.modbus.service.ModbusTcp;
import com.github.xingshuangs.iot.protocol.modbus.service.ModbusTcpServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class CncMachine {

    public static void main(String[] args) throws Exception {
        ModbusTcpServer server = new ModbusTcpServer(502, 40000);
        server.start();
        ModbusTcp modbusTcp = new ModbusTcp("127.0.0.1");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] f = line.trim().split("\\s+");
            try {
                if (f[0].equals("int16")) {
                    modbusTcp.writeInt16(Integer.parseInt(f[1]), Short.parseShort(f[2]));
                } else if (f[0].equals("int32")) {
                    modbusTcp.writeInt32(Integer.parseInt(f[1]), Integer.parseInt(f[2]), EByteBuffFormat.DC_BA);
                } else {
                    System.out.println("usage: int16|int32 ADDR VALUE");
                    continue;
                }
                System.out.println("ok " + line);
            } catch (RuntimeException e) {
                System.out.println("error: " + e);
            }
        }
        // keep serving after the input ends, until stopped
        Thread.currentThread().join();
    }
}
