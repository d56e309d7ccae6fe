/*
 * Registers the primary jasypt property resolver, only when a DESPlus bean exists, turning
 * prefixed configuration values into plain text. For values starting with security:, crcb:, file:
 * or network:, the prefix is stripped and the remainder resolved recursively. It is then
 * DES-decrypted, RSA-decrypted with its key, read from a file or fetched by HTTP GET. That result
 * is resolved again, so prefixes can nest on both sides. Other values pass through unchanged, and
 * failures surface as UnifyException.
 */
package com.cytetor;

import com.cytetor.common.RsaDecrypt;
import com.cytetor.common.exception.UnifyErrorCode;
import com.cytetor.common.exception.UnifyException;
import com.cytetor.common.http.HttpClientHelper;
import com.cytetor.common.util.DESPlus;
import com.cytetor.common.util.FileUtil;
import com.cytetor.common.util.StringUtil;
import com.ulisesbocchio.jasyptspringboot.EncryptablePropertyResolver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Primary;

/**
 * 配置文件解密器:
 * 配置文件的密文写在键值对的value上
 * “security:”开头, 使用DESPlus进行解密,产生出yml配置文件上的值<br>
 * <p>
 * “crcb:”开头, 值为以空格或“|”隔开的密文和密钥，使用RSA进行解密
 * <p>
 * “file:”是从本地文件系统读取一整段文本
 * <p>
 * “network:”是从配置指向的URL获取信息
 *
 */
public class PropertyDecryptorAutoConfiguration {
    private static final Logger logger = LoggerFactory.getLogger(PropertyDecryptorAutoConfiguration.class);

    /**
     * @param desPlus 解密服务组件
     * @return 解密处理器
     */
    @Bean(name="encryptablePropertyResolver")
    @Primary
    @ConditionalOnBean(DESPlus.class)
    public EncryptablePropertyResolver encryptablePropertyResolver(@Autowired DESPlus desPlus) {
    	logger.debug("HELP平台配置文件解密器初始化成功");

        try {
            return new EncryptablePropertyResolver() {
                public String resolvePropertyValue(String value) {
                    if (StringUtil.isEmpty(value)) {
                        return value;
                    } else if (value.startsWith("security:")){
                        String v = value.substring("security:".length());
                        // The inner part is resolved before decrypting, so "security:file:/path"
                        // reads the file first and then DES-decrypts its trimmed content.
                        v = this.resolvePropertyValue(v);//方便的支持嵌套解密

                        try{
                            v = desPlus.decrypt(v);
                        }catch (Exception e){
                            throw new UnifyException(UnifyErrorCode.UNKNOW_FAIL,"yml配置文件值["+value+"]解密失败");
                        }
                        return this.resolvePropertyValue(v);//针对解码后的值进行嵌套类处理
                    } else if (value.startsWith("crcb:")){
                        String v = value.substring("crcb:".length());
                        v = this.resolvePropertyValue(v);//方便的支持嵌套解密

                        // Space is tried first; only when that does not give exactly two parts is
                        // "|" tried. "abc key" gives ["abc","key"], while "abc|key" gives one part
                        // on space and then two on "|". A value with two spaces gives three parts
                        // and falls through to the "|" split.
                        String[] arr = v.split(" ");
                        if(arr.length != 2){
                            arr = v.split("\\|");
                            if(arr.length != 2){
                                throw new UnifyException(UnifyErrorCode.UNKNOW_FAIL,"yml配置文件值["+value+"]解密失败,配置值必须以空格隔开的密文和密钥");
                            }
                        }
                        // The first part is passed as the ciphertext and the second as the key,
                        // each trimmed of surrounding whitespace.
                        v = new RsaDecrypt().decrypt(arr[0].trim(),arr[1].trim());
                        return this.resolvePropertyValue(v);//针对解码后的值进行嵌套类处理
                    } else if (value.startsWith("file:")){
                        String file = value.substring("file:".length());
                        file = this.resolvePropertyValue(file);//方便的支持嵌套解密

                        logger.info("从配置文件["+file+"]读取配置");

                        // The path is checked after nested resolution, so it can itself be a
                        // prefixed value.
                        if(FileUtil.exists(file)){
                            // The trimmed file content is resolved again, so a file may hold
                            // another prefixed value.
                            String v =FileUtil.read(file).trim();
                            return this.resolvePropertyValue(v);//针对解码后的值进行嵌套类处理
                        }else{
                            throw new UnifyException(UnifyErrorCode.UNKNOW_FAIL,"从配置文件["+file+"]读取配置失败,配置文件不存在");
                        }
                    } else if (value.startsWith("network:")){
                        String url = value.substring("network:".length());
                        url = this.resolvePropertyValue(url);//方便的支持嵌套解密

                        // The unresolved value, prefix included, is what gets logged here.
                        logger.info("从URL["+value+"]读取配置");

                        try {
                            String v = HttpClientHelper.get(url).trim();
                            return this.resolvePropertyValue(v);//针对解码后的值进行嵌套类处理
                        }catch (UnifyException unifyException){
                            throw unifyException;
                        }catch (Exception e){
                            throw new UnifyException(UnifyErrorCode.UNKNOW_FAIL,"从URL["+url+"]读取配置失败",e);
                        }
                    }
                    // Values with no known prefix are returned verbatim.
                    return value;
                }
            };
        }catch (Exception e){
            throw new UnifyException(UnifyErrorCode.UNKNOW_FAIL,"yml配置文件解密器初始化失败,配置文件将无法解密原样返回");
        }
    }

}
