/*
 * Exchanges fixed-layout binary packets with a server over TCP. Outgoing packets go to port 5001
 * of the address from MyApp, and incoming ones are accepted on local port 6000. The send paths
 * each build a big-endian byte array from PacketHeader, FileHeader or raw fields, then call
 * connect(), write, and close, so each packet or upload uses its own connection. The receive paths
 * each open a ServerSocket, accept one connection, check that the first two bytes are 0x5B (91),
 * and then parse a command code, user id or file name. The companion fields socket and
 * serverSocket are shared by these calls, and each connect or receive overwrites them.
 */
package com.torvetor.fdt.solofdt.socket

import android.util.Log
import com.torvetor.fdt.solofdt.MyApp
import com.torvetor.fdt.solofdt.config.AppConstants
import java.io.DataInputStream
import java.io.EOFException
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket

class SocketUtils {

    companion object {
        /**
         * Client connection shared by connect(), sendBytes() and uploadFile(); connect() replaces
         * it on every call, and the senders close it when they finish.
         */
        public var socket:Socket? = null
        /**
         * Listener shared by the receive methods; each receive call creates a new one on port 6000
         * and closes it before returning.
         */
        public var serverSocket:ServerSocket? = null

        private fun charToBytes(c: Char): ByteArray {
            var result = ByteArray(2)
            result[0] = (c.toInt() shr 8).toByte()
            result[1] = (c.toByte())
            return result
        }

        /**
         * Big-endian encoding of all four bytes; 3004 (0x00000BBC) gives [0x00, 0x00, 0x0B, 0xBC].
         */
        private fun intToBytes(value: Int): ByteArray {
            var result = ByteArray(4)
            result[0] = (value shr 24).toByte()
            result[1] = (value shr 16).toByte()
            result[2] = (value shr 8).toByte()
            result[3] = (value).toByte()
            return result
        }

        private fun longToBytes(x: Long): ByteArray {
            val bytes = ByteArray(8)
            bytes[0] = (x shr 56).toByte()
            bytes[1] = (x shr 48).toByte()
            bytes[2] = (x shr 40).toByte()
            bytes[3] = (x shr 32).toByte()
            bytes[4] = (x shr 24).toByte()
            bytes[5] = (x shr 16).toByte()
            bytes[6] = (x shr 8).toByte()
            bytes[7] = (x).toByte()
            return bytes
        }

        /**
         * Lays out a 32-byte login packet: head at 0, command at 2, sub code at 4, 8-byte size at
         * 6, checksum at 14, four bytes of data at 16, terminator at 20, sequence at 22. Bytes 26
         * to 31 stay zero, and data must hold at least 4 bytes or arraycopy throws.
         */
        private fun buildPacket(header: PacketHeader, data: ByteArray): ByteArray {
            val byteHead = charToBytes(header.head)
            val byteCommandCode = charToBytes(header.commandCode)
            val byteSubCode = charToBytes(header.subCode)
            val byteFileSize = longToBytes(header.fileSize)
            val byteChecksum = charToBytes(header.checksum)
            val byteTerminator = charToBytes(header.terminator)
            val byteSequence = intToBytes(header.sequence)

            //包总长度为 32
            var byteLen :Int = 32
            var result = ByteArray(byteLen)

            System.arraycopy(byteHead, 0, result, 0, 2)
            System.arraycopy(byteCommandCode, 0, result, 2, 2)
            System.arraycopy(byteSubCode, 0, result, 4, 2)
            System.arraycopy(byteFileSize, 0, result, 6, 8)
            System.arraycopy(byteChecksum, 0, result, 14, 2)
            System.arraycopy(data, 0, result, 16, 4)
            System.arraycopy(byteTerminator, 0, result, 20, 2)
            System.arraycopy(byteSequence, 0, result, 22, 4)

            return result;

        }


        /**
         * Reads a big-endian int from the first four bytes; masking each with 0xFF stops sign
         * extension, so [0, 0, 0x12, 0x34] gives 4660.
         */
        private fun bytesToInt(ary: ByteArray): Int {
            var result = (ary[3].toInt() and 0xFF)
            result = result or (((ary[2].toInt() and 0xFF)) shl 8)
            result = result or (((ary[1].toInt() and 0xFF)) shl 16)
            result = result or ((ary[0].toInt() and 0xFF) shl 24)
            return result
        }

        /**
         * Keeps only the low 16 bits, big-endian, by filling the array from the end; 0x5B5B gives
         * [0x5B, 0x5B] and 70000 (0x11170) gives [0x11, 0x70].
         */
        private fun intToShortBytes(value: Int): ByteArray {
            var src =  value
            var len : Int = 2
            var b = ByteArray(len)
            for (i in len downTo 1) {
                b[i-1] = (src and 0xff).toByte()
                src = src shr 8
            }
            return b
        }

        /**
         * Compares canonical paths, so ".." and symlinks are resolved before the prefix test.
         * Adding the separator keeps a sibling such as /data/rps2 from matching base /data/rps,
         * and /data/rps/../x resolves to /data/x and is rejected.
         */
        private fun isInsideDir(base: File, target: File): Boolean {
            val basePath = base.canonicalPath
            val targetPath = target.canonicalPath
            val prefix = if (basePath.endsWith(File.separator)) basePath else basePath + File.separator
            return targetPath.startsWith(prefix)
        }

        /**
         * Inverse of charToBytes: [0x0B, 0xB8] gives the char 0x0BB8.
         */
        private fun bytesToChar(b: ByteArray): Char {
            return (((b[0].toInt() shl 8) and 0xFF00) or (b[1].toInt() and 0xFF)).toChar()
        }

        /**
         * Sends one buffer on a fresh connection and closes both stream and socket afterwards, so
         * each packet sent this way uses its own connection.
         */
        private fun sendBytes(buffer: ByteArray): Boolean {

            // connect() assigns a new socket, so the null check below only matters if connect
            // returns true without one.
            if (!connect()) {
                Log.d("connect", "失败")
                return false
            }

            if (socket != null) {
                try {
                    val outputStream = socket!!.getOutputStream()
                    outputStream.write(buffer)
                    outputStream.flush()

                    outputStream.close()
                    socket!!.close()

                    return true
                } catch (e: IOException) {
                    e.printStackTrace()
                    socket!!.close()
                }
            } else {
                Log.d("socket", "为空")
                return false
            }
            return false
        }

        /**
         * Returns false for a null or empty address, or on any IOException from name lookup or
         * connecting; connecting waits at most 5000 ms.
         */
        fun connect():Boolean {
            var serverAddress = MyApp.getServerAddress()

            if (serverAddress == null || serverAddress.equals("")) {
                return false
            }

            try {
                val address = InetAddress.getByName(serverAddress)
                socket = Socket()
                val socketAddress = InetSocketAddress(address, 5001)
                socket!!.connect(socketAddress, 5000)
            } catch (e :IOException) {
                e.printStackTrace()
                return false
            }

            return socket!!.isConnected
        }

        /**
         * Opens a connection, then sends a 22-byte header, the bare file name in ASCII, and then
         * the file content in 512-byte chunks. The finally block closes the file and socket on
         * every path, including a NumberFormatException from userId.toInt(), which the IOException
         * handler does not catch.
         */
        fun uploadFile(filePath:String, userId: String): Boolean {

            if (!connect()) {
                Log.v("connect", "失败")
                return false;
            }

            if (socket == null) {
                Log.v("socket", "为空");
                return false;
            }

            var file:File = File(filePath);
            if (!file.exists()) {
                Log.v("not find file", "没有找到文件")
                return false
            }

            var fileStream : FileInputStream? = null
            try {
                fileStream = FileInputStream(file)
                // Takes the last non-empty segment after splitting on "/", so "/sdcard/a/b.rps"
                // gives "b.rps".
                var x = Regex("/")
                var arrFolder = x.split(filePath, 0)
                var arrStringFile= arrFolder.dropLastWhile { it.isEmpty() }.toTypedArray()

                val fileNameString = arrStringFile[arrStringFile.size - 1]

                println(fileNameString)

                var fileSize = file.length()

                var fileHeader = FileHeader()
                fileHeader.head = 0x5B5B.toChar()
                fileHeader.commandCode = 0x0BB8.toChar()

                // Only the low 16 bits of the numeric user id are sent; userId "70000" (0x11170)
                // gives the char 0x1170.
                var bytesUserId = intToBytes(userId.toInt())
                var byteResult = ByteArray(2)
                System.arraycopy(bytesUserId, 2, byteResult, 0, 2)
                fileHeader.userId = bytesToChar(byteResult)

                fileHeader.nameLength = fileNameString.length.toLong()
                // The total announced to the server is content bytes plus name length; for a
                // 1000-byte file named "b.rps" this is 1005.
                fileHeader.totalLength = fileSize + fileHeader.nameLength

                // Header layout: head at 0, command at 2, user id at 4, total length at 6 to 13,
                // name length at 14 to 21.
                val byteHead = charToBytes(fileHeader.head)
                var byteCommandCode = charToBytes(fileHeader.commandCode)
                var byteUserId = charToBytes(fileHeader.userId)
                val byteTotalLength = longToBytes(fileHeader.totalLength)
                val byteNameLength = longToBytes(fileHeader.nameLength)

                //包总长度为 22
                var byteLen :Int = 22
                var result = ByteArray(byteLen)

                System.arraycopy(byteHead, 0, result, 0, 2)
                System.arraycopy(byteCommandCode, 0, result, 2, 2)
                System.arraycopy(byteUserId, 0, result, 4, 2)
                System.arraycopy(byteTotalLength, 0, result, 6, 8)
                System.arraycopy(byteNameLength, 0, result, 14, 8)

                val outputStream = socket!!.getOutputStream()
                var leftLen = fileSize;
                outputStream.write(result)
                outputStream.flush()

                //发送文件名
                var fileName = fileNameString
                // For ASCII names the encoded byte count equals nameLength as written in the
                // header.
                var byteFileName = fileName.toByteArray(charset("ASCII"))
                outputStream.write(byteFileName)
                outputStream.flush()


                try {
                    // Short pause between the name and the content; an interrupt is only printed
                    // and the upload continues.
                    Thread.sleep(100)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }

                var buf = ByteArray(512)
                var len = 0;
                if (leftLen <= 512) {
                    len = fileStream.read(buf, 0, leftLen.toInt())
                    outputStream.write(buf)
                    outputStream.flush()
                } else {
                    // Counts leftLen down by the bytes actually read. A read returning -1 before
                    // the announced size is reached becomes an EOFException, which ends the upload
                    // with false.
                    while (leftLen !=  0.toLong()) {
                        if (leftLen < 512) {
                            len = fileStream.read(buf, 0, leftLen.toInt())
                            if (len < 0) throw EOFException(filePath)
                            outputStream.write(buf)
                            outputStream.flush()
                            Log.e("SocketUtils","len:"+leftLen)
                            leftLen -= len
                            Log.e("SocketUtils","leftLen:"+leftLen)
                        } else {
                            len = fileStream.read(buf, 0, 512)
                            if (len < 0) throw EOFException(filePath)

                            outputStream.write(buf)
                            outputStream.flush()
                            leftLen -= len
                            Log.e("SocketUtils","len:"+512)
                            Log.e("SocketUtils","leftLen:"+leftLen)
                        }
                    }
                }

                Log.v("Upload succeed", "上传成功")
                return true
            } catch (ex:IOException) {
                ex.printStackTrace()
                Log.v("Upload error", "上传失败")
                return false
            } finally {
                fileStream?.close()
                socket?.close()
            }
        }

        /**
         * Sends a login packet. userName must parse as an Int, and its low 16 bits serve as both
         * sub code and checksum. The first four bytes of ip become the packet's data field.
         */
        fun sendLogin(userName:String, ip:ByteArray): Boolean {
            var header:PacketHeader = PacketHeader()

            header.head = (0x5B5B).toChar()
            header.commandCode = (0x0BB9).toChar()
            var userNameInt = userName.toInt()
            val bytesUserId = intToBytes(userNameInt)
            var byte0 = ByteArray(2)
            System.arraycopy(bytesUserId, 2, byte0, 0, 2)
            header.subCode = bytesToChar(byte0)
            // The size field is a fixed 12 here, not a file length.
            header.fileSize = 12
            header.checksum = bytesToChar(byte0)
            header.terminator = (0x1770).toChar()
            header.sequence = 0

            var buffer:ByteArray = buildPacket(header, ip)
            return sendBytes(buffer)
        }

        /**
         * Builds a 22-byte register packet by hand: head at 0, type flag at 2, uid at 4, the fixed
         * value 8 at 6 to 13, uid again at 14, four ip bytes at 16, terminator 0x1770 at 20. uid
         * must parse as an Int, and only its low 16 bits are used.
         */
        fun sendRegister(ip: ByteArray, userTypeFlag: Char, uid: String): Boolean {
            var byteHead = intToShortBytes(0x5B5B)

            var byteFileSize = longToBytes(8)

            var byteTypeFlag = intToShortBytes(userTypeFlag.toInt())

            var byteUserName = intToShortBytes(uid.toInt())

            var byteTerminator = intToShortBytes(0x1770)

            //包总长度
            var byteLen :Int = 22
            var result = ByteArray(byteLen)

            System.arraycopy(byteHead, 0, result, 0, 2)
            System.arraycopy(byteTypeFlag, 0, result, 2, 2)
            System.arraycopy(byteUserName, 0, result, 4, 2)
            System.arraycopy(byteFileSize, 0, result, 6, 8)
            System.arraycopy(byteUserName, 0, result, 14, 2)
            System.arraycopy(ip, 0, result, 16, 4)
            System.arraycopy(byteTerminator, 0, result, 20, 2)

            return sendBytes(result)
        }

        /**
         * Accepts one connection on port 6000 and reads an 18-byte header and then the file name.
         * Everything else on the stream is then written into rpsDir until the sender closes.
         * Returns the saved path, or null for a bad head, the name "no_file", a name outside
         * rpsDir, or an IOException.
         */
        fun receiveFile():String? {
            // This local socket shadows the companion field, so receiving never disturbs the
            // client connection.
            var socket: Socket? = null
            var fileOutputStream: FileOutputStream? = null
            try {
                serverSocket = ServerSocket(6000)
                socket = serverSocket!!.accept()
                val inputStream = socket.getInputStream()

                var buffer = ByteArray(4096)

                //根据命令确定是否要发送文件数据
                inputStream.read(buffer, 0, 18)

                for (i in 0 .. 17) {
                    Log.v("byt", "" + buffer[i])
                }

                // 91 is 0x5B; both bytes must match the 0x5B5B head used by the senders.
                if (buffer[0].toInt() != 91 || buffer[1].toInt() != 91) {
                    //若发送的不是文件， 直接丢弃
                    return null;
                }

                //文件名长度
                val fileNameLen = buffer[17].toInt() and 0xFF

                //接收文件名
                inputStream.read(buffer, 0, fileNameLen + 4)

                // Name characters arrive as 16-bit big-endian units. Swapping each pair and then
                // taking every even index keeps the low byte of each: 00 61 00 62 becomes 61 00 62
                // 00, and the name becomes "ab".
                var i = 0
                while (i < fileNameLen) {
                    var temp = buffer[i]
                    buffer[i] = buffer[i+1]
                    buffer[i+1] = temp

                    i+=2
                }

                val fileNameBytes = ByteArray(fileNameLen/2)
                var j = 0
                for (pos in fileNameBytes.indices) {
                    fileNameBytes[pos] = buffer[j]
                    j += 2
                }
                var fileName = String(fileNameBytes)

                //如果文件是 "no_file"，返回null
                if (fileName == "no_file") {
                    Log.v("notFindFile", "没有找到文件")
                    return null
                }


                // Wraps the same socket stream, so reading continues right after the name bytes.
                val dataInputStream = DataInputStream(socket.getInputStream())
                //如果目录不存在,直接建立
                var dir = File(AppConstants.settings.rpsDir)
                if (dir.exists() == false) {
                    dir.mkdirs()
                }

                var file = File(AppConstants.settings.rpsDir + "/" + fileName)
                // Rejects names such as "../x" that would resolve outside rpsDir.
                if (!isInsideDir(File(AppConstants.settings.rpsDir + "/"), file)) {
                    Log.v("invalidFileName", fileName)
                    return null
                }
                if (file.exists()) {
                    file.createNewFile()
                }

                // FileOutputStream truncates an existing file, so a repeated name replaces the
                // earlier content.
                fileOutputStream = FileOutputStream(file)
                var inputByte: Int = 0;
                var bytes = ByteArray(1024)
                println("开始接收数据...");
                // Stops when read returns -1, which happens when the sender closes the connection;
                // each chunk is written with its actual length.
                while ((dataInputStream.read(bytes, 0, bytes.size)).also { inputByte = it } > 0) {
                    fileOutputStream.write(bytes, 0, inputByte);
                    fileOutputStream.flush();
                }

                println("完成接收："+ AppConstants.settings.rpsDir + "/" + fileName);

                fileOutputStream.close()
                fileOutputStream.close()
                socket.close()
                serverSocket!!.close()

                var filePath = AppConstants.settings.rpsDir + "/" + fileName
                Log.e("filePath", filePath)
                return filePath
            } catch (e: IOException) {
                e.printStackTrace()
            } finally {
                try {
                    fileOutputStream?.close()
                    socket?.close()
                    serverSocket?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
            return null;
        }

        /**
         * Waits for one connection on port 6000 and reads a 14-byte message. Returns the user id
         * as a decimal string only when the head matches and the command is 0x0BBC; otherwise it
         * returns null.
         */
        public fun receiveUserId():String? {
            var socket: Socket? = null
            try {
                serverSocket = ServerSocket(6000)
                socket = serverSocket!!.accept()
                val inputStream = socket.getInputStream()

                var buffer = ByteArray(512)

                inputStream.read(buffer, 0, 14)

                if (buffer[0].toInt() == 91 && buffer[1].toInt() == 91) {
                    //解析命令码
                    var bytesCmdCode = ByteArray(2)
                    System.arraycopy(buffer, 2, bytesCmdCode, 0, 2)
                    var cmdCode = bytesToChar(bytesCmdCode)
                    if (cmdCode == 0x0BBC.toChar()) {//收到登陆成功消息（3004）
                        //抽取userId
                        var bytesUserId = ByteArray(4)
                        // Places bytes 4 and 5 in the low half of a zeroed int, so the id is
                        // unsigned, from 0 to 65535: 0x12 0x34 gives "4660".
                        System.arraycopy(buffer, 4, bytesUserId, 2, 2)
                        var userId = bytesToInt(bytesUserId)

                        inputStream.close()
                        socket.close()
                        serverSocket?.close()

                        return "" + userId
                    }
                }
                inputStream.close()
                socket.close()
                serverSocket!!.close()
            } catch (e: IOException) {
                e.printStackTrace()
            } finally {
                try {
                    socket?.close()
                    serverSocket?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
            return null
        }

        /**
         * Returns the two bytes after a valid 0x5B5B head as an unsigned number, or -1 if the head
         * does not match or any IOException occurs.
         */
        public fun receiveStatusCode():Int {
            var statusCode = -1
            try {
                serverSocket = ServerSocket()
                // reuseAddress is set before bind so port 6000 can be bound again soon after an
                // earlier listener on it was closed.
                serverSocket!!.reuseAddress = true
                serverSocket!!.bind(InetSocketAddress(6000))
                val socket = serverSocket!!.accept()
                val inputStream = socket.getInputStream()

                var buffer = ByteArray(512)

                inputStream.read(buffer, 0, 14)

                if (buffer[0].toInt() == 91 && buffer[1].toInt() == 91) {
                    //解析命令码
                    var bytesCmdCode = ByteArray(2)
                    System.arraycopy(buffer, 2, bytesCmdCode, 0, 2)
                    var cmdCode = bytesToChar(bytesCmdCode)
                    Log.d("Get code = ", "" + cmdCode.toInt())

                    statusCode = cmdCode.toInt()
                }
                inputStream.close()
                socket.close()
            } catch (e: IOException) {
                e.printStackTrace()
            } finally {
                try {
                    serverSocket?.close()
                    // Clearing the shared field lets later code tell that no listener is open.
                    serverSocket = null
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
            return statusCode
        }
    }

    /**
     * Socket 数据包头
     */
    private class PacketHeader {
        /**
         * Written at offset 0 of the packet; the senders set it to 0x5B5B.
         */
        var head:Char = ' '
        /**
         * Written at offset 2; sendLogin uses 0x0BB9.
         */
        var commandCode:Char = ' '
        //子指令
        var subCode:Char = ' '
        //文件大小
        var fileSize:Long = 0
        //校验和
        var checksum:Char = ' '
        //结束符
        var terminator:Char = ' '
        //序列号
        var sequence:Int = 0
    }

    /**
     * Fields for the 22-byte upload header built in uploadFile; the chars are 16-bit and the
     * lengths are 64-bit big-endian.
     */
    private class FileHeader {
        var head:Char = ' '
        var commandCode:Char = ' '
        var userId:Char = ' '

        var totalLength:Long = 0
        var nameLength:Long = 0
    }
}
