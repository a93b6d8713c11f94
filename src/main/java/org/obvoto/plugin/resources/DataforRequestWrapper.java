/*
 * Caches the request body so it can be read again, and returns parameter values decrypted and
 * Base64-decoded. The constructor forces parameter parsing, then drains the container stream into
 * body_data. getInputStream serves those cached bytes. The parameter getters run each value
 * through EncodeUtil.decrypt and Base64, and keep the raw value when that fails.
 */
package org.obvoto.plugin.resources;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.obvoto.plugin.util.EncodeUtil;

//http请求参数转义处理包装类
public class DataforRequestWrapper extends HttpServletRequestWrapper {

    private byte[] body_data=null;//body体中的数据


    public void setBody_data(byte[] body_data) {
		this.body_data = body_data;
	}

	public byte[] getBody_data() {
		return this.body_data;
	}

	private DataforXssEncoder xssEncoder=new DataforXssEncoder();//xss转义类

    public DataforRequestWrapper(HttpServletRequest request) {
        super(request);

        int read_size=0;
        byte[] read_data=null;
        ServletInputStream bis=null;
        ByteArrayOutputStream bos=null;
        // Parsing must come first because once the body is drained, the container can no longer
        // read form parameters from it.
        try {
            // 先解析参数，再读取body
            request.getParameterMap();
            read_data=new byte[4096];
            bis=request.getInputStream();
            bos=new ByteArrayOutputStream();
            // Reads 4096-byte chunks until read returns -1, and writes only read_size bytes so a
            // short last chunk adds no stale buffer data.
            while(true){
                read_size=bis.read(read_data, 0, 4096);
                if(read_size<0){
                    break;
                }
                bos.write(read_data, 0, read_size);
                bos.flush();
            }
            body_data= bos.toByteArray();
        }catch (Exception e){
        	// On failure body_data is never assigned and stays null, so getInputStream then builds
        	// its stream from null.
        	e.printStackTrace();
        }finally {
        	if(bos!=null){
				try {
					bos.close();
				}catch (Exception e){
					e.printStackTrace();
				}
				bos=null;
			}
        	if(bis!=null){
				try {
					bis.close();
				}catch (Exception e){
					e.printStackTrace();
				}
				bis=null;
			}
		}
    }

    @Override
    public ServletInputStream getInputStream() throws IOException {

        // Each call hands the cached bytes to a new DataforRequestInputStream instead of returning
        // the already drained container stream.
        return new DataforRequestInputStream(body_data);
    }

    @Override
    public String getParameter(String name) {

        String returnValue=null;

        returnValue=super.getParameter(name);
        //解密并Base64解码，失败时保留原值
        try {
        	// The assignment runs only if decrypting, UTF-8 encoding, Base64 decoding and string
        	// building all succeed, so an exception at any step leaves the value from super.
        	returnValue = new String(Base64.getDecoder().decode(EncodeUtil.decrypt(returnValue).getBytes("UTF-8")),"UTF-8");
        }catch (Exception e){
        }

        return returnValue;
    }

    @Override
    public String[] getParameterValues(String name) {
        String[] returnValue=null;
        int i=0;

        returnValue=super.getParameterValues(name);
        if (returnValue!=null){
            //解密并Base64解码，失败时保留原值
            for (i=0;i<returnValue.length;i++){
                try {
                	returnValue[i] = new String(Base64.getDecoder().decode(EncodeUtil.decrypt(returnValue[i]).getBytes("UTF-8")),"UTF-8");
                }catch (Exception e){
                }
            }
        }

        return returnValue;
    }
    @Override
    public String getHeader(String name) {
        return super.getHeader(name);
    }

    /**
     * Xss编码
     */
    private String xssEncode(String string){
        String returnValue=null;

        if (string!=null){
            returnValue=xssEncoder.filter(string);
        }

        return returnValue;
    }
}
