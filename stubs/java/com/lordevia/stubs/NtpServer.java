/*
 * Answers each loopback UDP request from a background thread with this machine's clock; unlike a
 * real NTP server, it always reports stratum 1, a fixed reference ID and a reference time equal to
 * the receive time.
 */
package com.lordevia.stubs;

import org.apache.commons.net.ntp.NtpV3Impl;
import org.apache.commons.net.ntp.NtpV3Packet;
import org.apache.commons.net.ntp.TimeStamp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Stand-in for an NTP server, for SntpClient: answers each request on a UDP port of this machine
 * with this machine's clock.
 */
public class NtpServer {
    private DatagramSocket mSocket;

    /**
     * Starts on the port (0: a free one) of the loopback address and returns the port.
     */
    public int start(int port) throws IOException {
        mSocket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
        new Thread(this::serve, "NtpServer").start();
        return mSocket.getLocalPort();
    }

    public void stop() {
        mSocket.close();
    }

    private void serve() {
        byte[] buffer = new byte[64];
        while (!mSocket.isClosed()) {
            try {
                DatagramPacket incoming = new DatagramPacket(buffer, buffer.length);
                mSocket.receive(incoming);
                TimeStamp received = TimeStamp.getCurrentTime();
                NtpV3Impl request = new NtpV3Impl();
                request.setDatagramPacket(incoming);
                NtpV3Impl reply = new NtpV3Impl();
                reply.setMode(NtpV3Packet.MODE_SERVER);
                reply.setVersion(request.getVersion());
                reply.setStratum(1);
                reply.setReferenceId(0x4C4F434C);
                reply.setReferenceTime(received);
                reply.setOriginateTimeStamp(request.getTransmitTimeStamp());
                reply.setReceiveTimeStamp(received);
                reply.setTransmitTime(TimeStamp.getCurrentTime());
                DatagramPacket outgoing = reply.getDatagramPacket();
                outgoing.setSocketAddress(incoming.getSocketAddress());
                mSocket.send(outgoing);
            } catch (IOException e) {
                if (!mSocket.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * NtpServer [port]
     */
    public static void main(String[] args) throws IOException {
        NtpServer server = new NtpServer();
        System.out.println("NtpServer on port " + server.start(args.length > 0 ? Integer.parseInt(args[0]) : 0));
    }
}
