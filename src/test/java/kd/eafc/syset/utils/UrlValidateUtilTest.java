/*
 * Tests the whitelist check of UrlValidateUtil.validateUrl against parameters seeded before each
 * test: an empty URL passes, two of the seeded keys accept any URL, and otherwise only listed
 * addresses pass.
 */
package kd.eafc.syset.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.stub.Store;

/**
 * The whitelist rule of validateUrl, with the whitelists read by ConfigHelper from eafc_global_params.
 */
class UrlValidateUtilTest {

    @BeforeEach
    void seed() {
        // Reset before seeding so data and caches from an earlier test cannot carry over into this
        // one.
        Store.reset();
        Store.loadSeed("urlvalidate/global_params.yaml");
    }

    @Test
    void noUrlOrNoWhitelistPasses() {
        // The empty URL passes even though image_url_white does reject other addresses.
        assertTrue(UrlValidateUtil.validateUrl("", "image_url_white"));
        assertTrue(UrlValidateUtil.validateUrl("https://any.example.test", "iss_aws_url_white"));
        assertTrue(UrlValidateUtil.validateUrl("https://any.example.test", "bank_url_white"));
    }

    @Test
    void urlMustBeInTheWhitelist() {
        assertTrue(UrlValidateUtil.validateUrl("https://img.example.test", "image_url_white"));
        assertTrue(UrlValidateUtil.validateUrl("https://ocr.example.test/api", "image_url_white"));
        assertFalse(UrlValidateUtil.validateUrl("https://other.example.test", "image_url_white"));
        // 只是允许地址的一部分：不在白名单内
        assertFalse(UrlValidateUtil.validateUrl("https://img.example", "image_url_white"));
        // The domain alone, without a scheme, fails even though an allowed address contains it, so
        // matching is not by substring.
        assertFalse(UrlValidateUtil.validateUrl("example.test", "image_url_white"));
    }
}
